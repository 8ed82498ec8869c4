package ua.renlalix.framework.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetDeviceTest {

    @Test
    public void httpRaw_handsOnTheWholeBody_thenFinishesOnce() throws Exception {
        byte[] body = new byte[20000];
        new Random(1).nextBytes(body);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            int[] finishes = {0};
            new NetDevice(RuntimeEnvironment.getApplication()).httpRaw(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/file", "part=1", true, "text/plain",
                    new NetDevice.ReadCallback() {
                        @Override
                        public void onBufferRead(byte[] buffer, int length) {
                            assertEquals(0, finishes[0]);
                            read.write(buffer, 0, length);
                        }

                        @Override
                        public void onReadFinish() {
                            finishes[0]++;
                        }
                    });
            assertArrayEquals(body, read.toByteArray());
            assertEquals(1, finishes[0]);
        } finally {
            server.stop(0);
        }
    }
}
