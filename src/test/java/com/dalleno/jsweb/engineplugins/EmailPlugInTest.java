/*
 * Sends an HTML mail with one attachment through the script-side email plugin to an in-process
 * GreenMail SMTP server that needs a login, then checks the subject, the recipient, the HTML body,
 * the attachment's file name and its text. A second send that names a file which does not exist
 * must return false. The server is stopped in finally, even when an assertion fails.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmailPlugInTest {

    @Test
    void sendsHtmlMailWithAnAttachment() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port; the script reads it back
        // through getSmtp().getPort().
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        // Creates the account so that the plugin's login as sender/secret is accepted.
        smtp.setUser("sender", "secret");
        smtp.start();
        try {
            Path attachment = Files.createTempFile("report", ".txt");
            Files.writeString(attachment, "attached text");
            String call = "email.sendHtmlMail('Sender', 'sender@localhost', 'Reader', 'reader@localhost', '127.0.0.1', %d,"
                    + " 'sender', 'secret', 'Hello', '<b>hi</b>', [%s])";
            assertEquals(true, WebApp.eval(String.format(call, smtp.getSmtp().getPort(), "'" + attachment + "'")));

            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Hello", received[0].getSubject());
            // Strips any display name, for example "Reader <reader@localhost>" becomes
            // "reader@localhost".
            assertEquals("reader@localhost", received[0].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
            String raw = GreenMailUtil.getWholeMessage(received[0]);
            assertTrue(raw.contains("<b>hi</b>"), raw);
            assertTrue(raw.contains("filename=" + attachment.getFileName()), raw);
            assertTrue(raw.contains("attached text"), raw);

            // eval still fails the test if the script throws, so this expects a plain false from
            // sendHtmlMail, not an exception.
            assertEquals(false, WebApp.eval(String.format(call, smtp.getSmtp().getPort(), "'/no/such/file'")));
        } finally {
            smtp.stop();
        }
    }
}
