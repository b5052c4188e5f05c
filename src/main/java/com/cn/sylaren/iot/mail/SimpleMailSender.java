/*
 * Sends a mail described by a MailSenderInfo through JavaMail: each method builds a session from
 * its properties, with an authenticator only when validate is set, fills sender, recipients,
 * subject and date, and calls Transport.send. Success comes back as true, and a MessagingException
 * yields false instead of propagating.
 */
package com.cn.sylaren.iot.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleMailSender {

    private static final Logger log = LoggerFactory.getLogger(SimpleMailSender.class);

    public static boolean sendHtmlMail(MailSenderInfo mailInfo) {
        Properties properties = mailInfo.getProperties();
        Authenticator auth = null;
        if (mailInfo.isValidate()) {
            auth = new MyAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
        }
        Session sendMailSession = Session.getInstance(properties, auth);
        try {
            MimeMessage mailMessage = new MimeMessage(sendMailSession);

            mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));

            String sendTo = mailInfo.getToAddress();
            // Without a semicolon the whole string is treated as one address; otherwise the parts
            // are rejoined with commas for InternetAddress.parse. A null to address throws
            // NullPointerException, which the catch does not cover.
            String[] toArray = sendTo.split(";");
            if (toArray.length < 2) {
                InternetAddress to = new InternetAddress(mailInfo.getToAddress());
                mailMessage.setRecipient(Message.RecipientType.TO, to);
            } else {
                InternetAddress[] addressTo = InternetAddress.parse(getMailList(toArray));
                mailMessage.setRecipients(Message.RecipientType.TO, addressTo);
            }
            mailMessage.setSubject(mailInfo.getSubject());
            mailMessage.setSentDate(new Date());

            // The HTML body is wrapped as the only part of a MimeMultipart, with its charset given
            // in the content type.
            Multipart mainPart = new MimeMultipart();
            BodyPart html = new MimeBodyPart();
            html.setContent(mailInfo.getContent(), "text/html; charset=utf-8");
            mainPart.addBodyPart(html);
            mailMessage.setContent(mainPart);
            Transport.send(mailMessage);
            return true;
        } catch (MessagingException ex) {
            // Any MessagingException, including a failed send, is printed to standard error and
            // turns into a false result.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Joins the parts with commas, e.g. ["a", "b"] gives "a,b"; a single element is returned
     * alone, and an empty array would throw, which the caller avoids by passing at least two.
     */
    private static String getMailList(String[] list) {

        StringBuilder toList = new StringBuilder();
        int length = list.length;
        if (length < 2) {
            toList.append(list[0]);
        } else {
            for (int i = 0; i < length; i++) {
                toList.append(list[i]);
                if (i != (length - 1)) {
                    toList.append(",");
                }
            }
        }
        return toList.toString();
    }

    /**
     * Unlike sendHtmlMail, this is an instance method, treats the to address as a single address
     * and sends the content as plain text; failures are logged by message only.
     */
    public boolean sendTextMail(MailSenderInfo mailInfo) {
        Properties properties = mailInfo.getProperties();
        Authenticator auth = null;
        if (mailInfo.isValidate()) {
            auth = new MyAuthenticator(mailInfo.getUserName(), mailInfo.getPassword());
        }
        Session sendMailSession = Session.getInstance(properties, auth);
        try {
            MimeMessage mailMessage = new MimeMessage(sendMailSession);
            Address from = new InternetAddress(mailInfo.getFromAddress());
            mailMessage.setFrom(from);
            Address to = new InternetAddress(mailInfo.getToAddress());
            mailMessage.setRecipient(Message.RecipientType.TO, to);
            mailMessage.setSubject(mailInfo.getSubject());
            mailMessage.setSentDate(new Date());
            mailMessage.setText(mailInfo.getContent());
            Transport.send(mailMessage);
            return true;
        } catch (MessagingException ex) {
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage());
            }
        }
        return false;
    }
}
