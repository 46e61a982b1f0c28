/*
 * Sends one HTML email over SMTP with an implicit TLS session and AUTH LOGIN, using the
 * hand-written Base64 encoder for the credentials, subject and body. send() opens the socket,
 * reads the greeting and then goes through EHLO, AUTH, MAIL, RCPT and DATA in order. Every command
 * is answered through readResp/code and checked against the expected reply code before the next
 * one is sent. Results come back as a status word plus a detail line instead of exceptions, and
 * the finally block closes the socket on every path.
 */
package com.belvevik.gaming;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// إرسال إيميل من الموبايل مباشرة عبر SMTP.
// مصادقة AUTH LOGIN. منفذ 465 بجلسة TLS من البداية (مو STARTTLS).
public class MailClient {
    /**
     * Mutable statics: both are used for the TCP connect and as the host name given to the TLS
     * layer.
     */
    public static String host = "smtp.gmail.com";
    public static int port = 465;
    private static final char[] BASE64_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Standard Base64 with '=' padding; for example "Ma" is bytes 0x4D 0x61, so n = 0x4D6100,
     * giving indices 19, 22 and 4 and the output "TWE=". An empty array gives "".
     */
    public static String b64(byte[] data) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i + 2 < data.length) {
            int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            out.append(BASE64_CHARS[(n >> 18) & 63]).append(BASE64_CHARS[(n >> 12) & 63])
               .append(BASE64_CHARS[(n >> 6) & 63]).append(BASE64_CHARS[n & 63]);
            i += 3;
        }
        int rem = data.length - i;
        if (rem == 1) {
            int n = (data[i] & 0xFF) << 16;
            out.append(BASE64_CHARS[(n >> 18) & 63]).append(BASE64_CHARS[(n >> 12) & 63]).append("==");
        } else if (rem == 2) {
            int n = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
            out.append(BASE64_CHARS[(n >> 18) & 63]).append(BASE64_CHARS[(n >> 12) & 63])
               .append(BASE64_CHARS[(n >> 6) & 63]).append('=');
        }
        return out.toString();
    }

    private static String encodeBase64Utf8(String s) {
        // UnsupportedEncodingException is an IOException; UTF-8 is always supported, so "" is not
        // expected in practice.
        try { return b64(s.getBytes("UTF-8")); } catch (IOException e) { return ""; }
    }

    private static String readResp(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line).append('\n');
            // A multi-line SMTP reply marks continuation lines with '-' after the code, as in
            // "250-SIZE", and the final line with a space. If the stream ends, whatever was read
            // is returned, possibly "", and its code then fails every check.
            if (line.length() < 4 || line.charAt(3) != '-') break;   // سطر بلا '-' بعد الرمز هو آخر سطر في الرد
        }
        return sb.toString();
    }

    private static String code(String resp) {
        // A reply shorter than three characters yields "", which never matches an expected code.
        return resp.length() >= 3 ? resp.substring(0, 3) : "";
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write(line.getBytes("UTF-8")); out.flush();
    }

    // بناء الرسالة هنا (Subject مرمّز بـ B ليدعم العربي، Body بـ Base64 UTF-8 بأسطر 76 حرف).
    public static String buildMessage(String from, String to, String subject, String body) {
        // Locale.US keeps day and month names in English, as mail Date headers need, whatever the
        // device language is.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        String dateStr = fmt.format(new Date());
        String bodyB64 = encodeBase64Utf8(body);
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(from).append("\r\n");
        sb.append("To: ").append(to).append("\r\n");
        sb.append("Subject: =?UTF-8?B?").append(encodeBase64Utf8(subject)).append("?=\r\n");
        sb.append("Date: ").append(dateStr).append("\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        sb.append("Content-Type: text/html; charset=UTF-8\r\n");
        sb.append("Content-Transfer-Encoding: base64\r\n");
        sb.append("\r\n");
        // Base64 lines never start with '.', so the body cannot end the DATA section early and
        // needs no dot-stuffing.
        for (int i = 0; i < bodyB64.length(); i += 76) {
            sb.append(bodyB64, i, Math.min(bodyB64.length(), i + 76)).append("\r\n");
        }
        return sb.toString();
    }

    // يرجع "OK\n" أو "ERR\n..." أو "NET\n..." أو "AUTH\n<الرمز>" (مثلاً 535 أو 534).
    public static String send(String from, String password, String to, String subject, String body) {
        String fromA = from == null ? "" : from.trim();
        // With no recipient given, the message goes to the sender's own address.
        String toA = (to == null || to.trim().length() == 0) ? fromA : to.trim();
        // إزالة المسافات (ومنها مسافات Unicode) وحروف التحكم صفرية العرض من كلمة السر.
        String pass = password == null ? "" : password.replaceAll("[\\s\\p{Z}\\p{Cf}]", "");
        // The '@' must come after at least one character, and the cleaned password must have at
        // least 8 characters, or nothing is sent.
        if (fromA.indexOf('@') < 1 || pass.length() < 8) return "ERR\nبيانات الإيميل ناقصة";
        Socket sock = null;
        try {
            sock = new Socket();
            // The connect timeout of 15 s and the read timeout of 25 s both end in
            // SocketTimeoutException, which is reported as NET.
            sock.connect(new InetSocketAddress(host, port), 15000);
            sock.setSoTimeout(25000);
            // جلسة TLS من البداية (المنفذ 465) بالتحقق القياسي للشهادة.
            SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(sock, host, port, true);
            // والتحقق أن الشهادة لاسم الخادم نفسه (host).
            if (Build.VERSION.SDK_INT >= 24) {
                SSLParameters sp = ss.getSSLParameters();
                sp.setEndpointIdentificationAlgorithm("HTTPS");
                ss.setSSLParameters(sp);
            }
            ss.startHandshake();
            if (Build.VERSION.SDK_INT < 24 && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                throw new SSLPeerUnverifiedException(host);
            BufferedReader in = new BufferedReader(new InputStreamReader(ss.getInputStream(), "UTF-8"));
            OutputStream out = ss.getOutputStream();
            String r = readResp(in);
            if (!"220".equals(code(r))) return "NET\n" + code(r);
            writeLine(out, "EHLO lounge\r\n");
            r = readResp(in);
            if (!"250".equals(code(r))) return "ERR\nEHLO " + code(r);
            writeLine(out, "AUTH LOGIN\r\n");
            r = readResp(in);
            if (!"334".equals(code(r))) return "ERR\nAUTH " + code(r);
            writeLine(out, encodeBase64Utf8(fromA) + "\r\n");
            r = readResp(in);
            // A rejected username is reported as AUTH with the server code, not ERR, so the caller
            // treats it as a credentials problem.
            if (!"334".equals(code(r))) return "AUTH\n" + code(r);
            writeLine(out, encodeBase64Utf8(pass) + "\r\n");
            r = readResp(in);
            if ("535".equals(code(r))) return "AUTH\n535";
            if ("534".equals(code(r))) return "AUTH\n534";
            if (!"235".equals(code(r))) return "AUTH\n" + code(r);
            writeLine(out, "MAIL FROM:<" + fromA + ">\r\n");
            r = readResp(in);
            if (!"250".equals(code(r))) return "ERR\nMAIL " + code(r);
            writeLine(out, "RCPT TO:<" + toA + ">\r\n");
            r = readResp(in);
            // 251 means the server accepted the recipient and will forward the message, so it
            // counts as success too.
            if (!"250".equals(code(r)) && !"251".equals(code(r))) return "ERR\nRCPT " + code(r);
            writeLine(out, "DATA\r\n");
            r = readResp(in);
            if (!"354".equals(code(r))) return "ERR\nDATA " + code(r);
            writeLine(out, buildMessage(fromA, toA, subject, body));
            // The lone "." line ends DATA; the reply to it is the server's verdict on the whole
            // message.
            writeLine(out, ".\r\n");
            r = readResp(in);
            if (!"250".equals(code(r))) return "ERR\nSEND " + code(r);
            try { writeLine(out, "QUIT\r\n"); } catch (IOException e2) { /* الإرسال تم فعلاً، تجاهل */ }
            try { ss.close(); } catch (IOException e3) { }
            return "OK\n";
        } catch (SocketTimeoutException e) {
            // Timeouts, TLS errors, unknown hosts and other I/O errors all give "NET\n" with an
            // empty detail line; only non-I/O failures give ERR with the exception class name.
            return "NET\n";
        } catch (SSLException e) {
            return "NET\n";
        } catch (UnknownHostException e) {
            return "NET\n";
        } catch (IOException e) {
            return "NET\n";
        } catch (Throwable e) {
            return "ERR\n" + e.getClass().getSimpleName();
        } finally {
            if (sock != null) try { sock.close(); } catch (IOException e4) { }
        }
    }
}
