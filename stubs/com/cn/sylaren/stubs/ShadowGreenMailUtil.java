/*
 * Stands in for GreenMail 1.6's GreenMailUtil.newMimeMessage(InputStream), which parses each received mail in
 * javax.mail's default session. SimpleMailSender holds that session with its MyAuthenticator, so javax.mail
 * denies GreenMail the access; this parses in a session of its own instead (Robolectric shadow, test only).
 */
package com.cn.sylaren.stubs;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GreenMailUtil.class)
public class ShadowGreenMailUtil {

    @Implementation
    public static MimeMessage newMimeMessage(InputStream input) throws MessagingException {
        return new MimeMessage(Session.getInstance(new Properties()), input);
    }
}
