/*
 * Holds the settings and content of one outgoing mail, with Lombok generating the accessors;
 * getProperties turns the server fields into the JavaMail session properties that SimpleMailSender
 * reads.
 */
package com.cn.sylaren.iot.mail;

import java.util.Properties;

import lombok.Data;

@Data
public class MailSenderInfo {
    private String mailServerHost = "smtp.163.com";
    private String mailServerPort = "25";
    private String fromAddress = "sender@mail.example";
    private String toAddress;
    private String userName = "sender@mail.example";
    private String password = "YOUR_MAIL_PASSWORD";
    private boolean validate = true;
    private String subject;
    private String content;
    private String[] attachFileNames;

    public Properties getProperties() {
        Properties p = new Properties();
        p.put("mail.smtp.host", this.mailServerHost);
        p.put("mail.smtp.port", this.mailServerPort);
        // The validate flag becomes the string value of mail.smtp.auth.
        p.put("mail.smtp.auth", validate ? "true" : "false");
        return p;
    }
}
