package me.tormevel.oneplustoolbox.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.Helpers;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    HttpServer server;
    int status;
    String result;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "[{\"a\":1}]".getBytes(StandardCharsets.UTF_8);
            if (result != null) {
                exchange.getResponseHeaders().set("result", result);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Constant.HTTP.URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/ToolBox/MainServelet";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Posts as the app does and tells which callback answered, with what. */
    private String post() {
        StringBuilder answer = new StringBuilder();
        new HttpManager().doPost("checkUpdate", new JSONArray(), new HttpCallBack() {
            @Override
            public void onRequestSuccess(JSONArray array) {
                answer.append("success ").append(array);
            }

            @Override
            public void onRequestFaile(String why) {
                answer.append("faile ").append(why);
            }

            @Override
            public void onConnectFaile(int responseCode) {
                answer.append("connect ").append(responseCode);
            }
        });
        return answer.toString();
    }

    @Test
    public void successHandsOnTheArray() {
        status = 200;
        result = "success";
        assertEquals("success [{\"a\":1}]", post());
    }

    @Test
    public void eachErrorHeaderGivesItsText() throws Exception {
        status = 200;
        for (int i = 1; i <= 8; i++) {
            result = "error_" + i;
            Field text = Constant.ERROR.class.getField(result);
            assertEquals("faile " + text.get(null), post());
        }
        result = null;
        assertEquals("faile 未知错误", post());
    }

    @Test
    public void otherStatusesAndNoServerAreConnectionFailures() {
        status = 202;
        assertEquals("connect 202", post());
        status = 500;
        assertEquals("connect 0", post());
        Constant.HTTP.URL = Helpers.NO_SERVER;
        assertEquals("connect 0", post());
    }
}
