package com.cn.sylaren.iot.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * Html and text mail through SimpleMailSender, authenticated by MyAuthenticator against the user GreenMail knows.
 * Each send takes a session of its own, with the server and the account it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleMailSenderTest {

    /** Starts an SMTP server on loopback that knows the sender's account; the settings that reach it. */
    private static MailSenderInfo started(GreenMail greenMail) {
        greenMail.start();
        // The sender logs in as "mailer" with "pw-1", the values set below.
        greenMail.setUser("sender@mail.example", "mailer", "pw-1");
        MailSenderInfo info = new MailSenderInfo();
        info.setMailServerHost("127.0.0.1");
        // Read after start: with setup port 0, the real port exists only then.
        info.setMailServerPort(String.valueOf(greenMail.getSmtp().getPort()));
        info.setUserName("mailer");
        info.setPassword("pw-1");
        info.setSubject("hello");
        return info;
    }

    @Test
    public void htmlToTwoAndTextMailArrive() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        MailSenderInfo info = started(greenMail);
        try {
            // Semicolons separate the recipients.
            info.setToAddress("a@mail.example;b@mail.example");
            info.setContent("<b>hi</b>");
            // sendHtmlMail is static; sendTextMail is an instance method.
            assertTrue(SimpleMailSender.sendHtmlMail(info));

            info.setToAddress("c@mail.example");
            info.setContent("plain");
            assertTrue(new SimpleMailSender().sendTextMail(info));

            // Three deliveries: the html mail once per recipient, then the text mail.
            assertTrue(greenMail.waitForIncomingEmail(5000, 3));
            MimeMessage[] got = greenMail.getReceivedMessages();
            assertEquals(3, got.length);
            // the html mail reaches both recipients, each copy addressed to the two of them
            assertEquals("[a@mail.example, b@mail.example]", Arrays.toString(got[0].getRecipients(Message.RecipientType.TO)));
            assertEquals("[a@mail.example, b@mail.example]", Arrays.toString(got[1].getRecipients(Message.RecipientType.TO)));
            // The html travels as the first part of a multipart body.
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

    @Test
    public void eachMailGoesToItsOwnServer() throws Exception {
        GreenMail first = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        GreenMail second = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        try {
            for (GreenMail server : new GreenMail[]{first, second}) {
                // Each server has its own free port, so each info reaches only its own server.
                MailSenderInfo info = started(server);
                info.setToAddress("c@mail.example");
                info.setContent("plain");
                assertTrue(new SimpleMailSender().sendTextMail(info));
            }
            // the server stores a mail before it accepts it
            assertEquals(1, first.getReceivedMessages().length);
            assertEquals(1, second.getReceivedMessages().length);
        } finally {
            first.stop();
            second.stop();
        }
    }
}
