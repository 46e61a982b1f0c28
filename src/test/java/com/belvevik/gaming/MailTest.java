package com.belvevik.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

/**
 * GreenMail stands for the SMTP server with localhost.p12, a certificate for the name localhost;
 * the JVM's default SSL context trusts it.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest extends WithScreen {
    static final String OWNER = "owner@lounge.test";
    GreenMail smtp;

    @Before
    public void startServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        System.setProperty("greenmail.tls.keystore.file", "src/test/resources/localhost.p12");
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        smtp = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        smtp.setUser(OWNER, OWNER, "app-pass-1234");
        smtp.start();
        MailClient.host = "localhost";
        MailClient.port = smtp.getSmtps().getPort();
    }

    @After
    public void stopServer() {
        smtp.stop();
    }

    String send(String from, String password) throws InterruptedException {
        String before = shadowOf(screen.get().web).getLastEvaluatedJavascript();
        bridge.sendMail(from, password, "desk@lounge.test", "حجز PS5-2", "<b>انتهى الوقت</b>");
        return nextPageCall(before);
    }

    @Test
    public void sendsMail() throws Exception {
        assertEquals("onMail(\"OK\\n\")", send(OWNER, "app-pass-1234"));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("حجز PS5-2", m.getSubject());
        assertEquals("desk@lounge.test", m.getAllRecipients()[0].toString());
        assertTrue(m.getContentType().startsWith("text/html"));
        assertEquals("<b>انتهى الوقت</b>", m.getContent());
    }

    @Test
    public void errorAnswers() throws Exception {
        assertEquals("onMail(\"AUTH\\n535\")", send(OWNER, "wrong-pass-99"));
        assertEquals("onMail(\"ERR\\nبيانات الإيميل ناقصة\")", send("owner.lounge.test", "app-pass-1234"));
        assertEquals("onMail(\"ERR\\nبيانات الإيميل ناقصة\")", send(OWNER, "short 1"));
        MailClient.host = "127.0.0.1";   // the certificate names localhost only
        assertEquals("onMail(\"NET\\n\")", send(OWNER, "app-pass-1234"));
        MailClient.host = "localhost";
        smtp.stop();
        assertEquals("onMail(\"NET\\n\")", send(OWNER, "app-pass-1234"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
