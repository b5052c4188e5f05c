package com.cn.sylaren.iot.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cn.sylaren.stubs.ShadowGreenMailUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Html and text mail through SimpleMailSender, authenticated by MyAuthenticator against the user GreenMail knows.
 * SimpleMailSender keeps javax.mail's default session: both sends go to the one server of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGreenMailUtil.class, instrumentedPackages = "com.icegreen.greenmail.util")
public class SimpleMailSenderTest {

    @Test
    public void htmlToTwoAndTextMailArrive() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            greenMail.setUser("sender@mail.example", "mailer", "pw-1");
            MailSenderInfo info = new MailSenderInfo();
            info.setMailServerHost("127.0.0.1");
            info.setMailServerPort(String.valueOf(greenMail.getSmtp().getPort()));
            info.setUserName("mailer");
            info.setPassword("pw-1");
            info.setToAddress("a@mail.example;b@mail.example");
            info.setSubject("hello");
            info.setContent("<b>hi</b>");
            assertTrue(SimpleMailSender.sendHtmlMail(info));

            info.setToAddress("c@mail.example");
            info.setContent("plain");
            assertTrue(new SimpleMailSender().sendTextMail(info));

            assertTrue(greenMail.waitForIncomingEmail(5000, 3));
            MimeMessage[] got = greenMail.getReceivedMessages();
            assertEquals(3, got.length);
            // the html mail reaches both recipients, each copy addressed to the two of them
            assertEquals("[a@mail.example, b@mail.example]", Arrays.toString(got[0].getRecipients(Message.RecipientType.TO)));
            assertEquals("[a@mail.example, b@mail.example]", Arrays.toString(got[1].getRecipients(Message.RecipientType.TO)));
            BodyPart html = ((Multipart) got[0].getContent()).getBodyPart(0);
            assertTrue(html.getContentType().startsWith("text/html"));
            assertEquals("<b>hi</b>", html.getContent());
            assertEquals("[c@mail.example]", Arrays.toString(got[2].getRecipients(Message.RecipientType.TO)));
            assertEquals("hello", got[2].getSubject());
            assertEquals("plain", got[2].getContent());
        } finally {
            greenMail.stop();
        }
    }
}
