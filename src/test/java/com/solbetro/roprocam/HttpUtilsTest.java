/*
 * Checks the HttpUtils helpers against a real local HTTP server that echoes each request as
 * method, path and body, so each expected string shows exactly what a helper sent. The server
 * starts on a free port before each test and stops after it. The last test instead runs
 * HttpUtils.main against the test camera and matches what it prints.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbetro.roprocam.util.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private HttpServer server;
    private String base;

    /** Answers "METHOD /path body"; /img.png is a 3x2 PNG, /missing a 404. */
    @Before
    public void start() throws Exception {
        // Prepares the test camera that HttpUtils.main queries in the last test.
        TestCamera.get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and base reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path except /img.png gets the echo, so /missing still has a body and only its
            // 404 status marks it as missing.
            byte[] reply = path.equals("/img.png") ? png.toByteArray()
                    : (exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            // A positive length fixes the body size. reply.length always matches it here, since an
            // echo has at least a method and two spaces.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void helpersTalkToAServer() {
        assertEquals("GET /a ", HttpUtils.submitGetData(base + "a"));
        assertEquals("GET /b ", HttpUtils.submitGetDataTimeOut(base + "b"));
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("name", "a b&c");
        form.put("n", "1");
        // The map is a LinkedHashMap, so the pairs keep insertion order. The space encodes as +
        // and & as %26, and the pairs are joined with &.
        assertEquals("name=a+b%26c&n=1", HttpUtils.getRequestData(form, "UTF-8").toString());
        assertEquals("POST /p name=a+b%26c&n=1", HttpUtils.submitPostData(base + "p", form, "UTF-8"));
        // submitDelData appends the file name to the base address and sends DELETE.
        assertEquals("DELETE /x.MOV ", HttpUtils.submitDelData(base, "x.MOV"));
        assertEquals("GET /s ", HttpUtils.dealResponseResult(HttpUtils.getInptStream(base + "s")));
        assertEquals("GET /f ", HttpUtils.dealResponseResult(HttpUtils.getInptStreamFW(base + "f", new int[1])));
        // getbitmap decodes the PNG, and the width of 3 matches the image built in start.
        assertEquals(3, HttpUtils.getbitmap(base + "img.png").getWidth());
    }

    @Test
    public void emptyMapPostsAnEmptyBody() {
        // An empty map gives an empty string rather than null, so the POST still goes out, with an
        // empty body.
        assertEquals("", HttpUtils.getRequestData(new HashMap<String, String>(), "UTF-8").toString());
        assertEquals("POST /p ", HttpUtils.submitPostData(base + "p", new HashMap<String, String>(), "UTF-8"));
    }

    @Test
    public void missingFileGivesEmptyTextOrNull() {
        String missing = base + "missing";
        // Although the server sends text with the 404, the text helpers return empty strings and
        // the stream and bitmap helpers return null.
        assertEquals("", HttpUtils.submitGetData(missing));
        assertEquals("", HttpUtils.submitGetDataTimeOut(missing));
        assertEquals("", HttpUtils.submitPostData(missing, new HashMap<String, String>(), "UTF-8"));
        assertEquals("", HttpUtils.submitDelData(base, "missing"));
        assertNull(HttpUtils.getInptStream(missing));
        assertNull(HttpUtils.getInptStreamFW(missing, new int[1]));
        assertNull(HttpUtils.getbitmap(missing));
    }

    @Test
    public void mainPrintsTheCameraRecordStatus() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failure cannot leave
        // output captured.
        System.setOut(new PrintStream(printed, true));
        try {
            HttpUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // (?s) lets . cross the line breaks in the printed XML. The reply must carry Cmd 2016 with
        // Status 0 and a numeric Value.
        assertTrue(printed.toString(), printed.toString().matches(
                "(?s)-+connected-+:<\\?xml.*<Cmd>2016</Cmd>\\s*<Status>0</Status>\\s*<Value>\\d+</Value>.*"));
    }
}
