/*
 * Stand-in part of StubServer: the map tile servers (a renderer of map and satellite tiles) of the
 * map canvas's two providers. Each tile URL is answered with a 256x256 PNG that shows the
 * provider, the type and z/x/y, so that one sees which tile the code asked for and where it put it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TileHandler implements StubServer.Handler {

    /** tiles.streetmap.example/TYPE/Z/X/Y.png */
    private static final Pattern STREETMAP = Pattern.compile("/(map|sat)/(\\d+)/(\\d+)/(\\d+)\\.png");
    /** maps.terraview.example/tile?t=TYPE&x=X&y=Y&z=Z */
    private static final Pattern TERRAVIEW = Pattern.compile("t=(map|sat)&x=(\\d+)&y=(\\d+)&z=(\\d+)");

    public boolean handle(HttpExchange exchange, String host, String path) throws IOException {
        String type;
        int z;
        int x;
        int y;
        if ("tiles.streetmap.example".equals(host)) {
            Matcher m = STREETMAP.matcher(path);
            if (!m.matches()) {
                return false;
            }
            type = m.group(1);
            z = Integer.parseInt(m.group(2));
            x = Integer.parseInt(m.group(3));
            y = Integer.parseInt(m.group(4));
        } else if ("maps.terraview.example".equals(host) && "/tile".equals(path)) {
            Matcher m = TERRAVIEW.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (!m.matches()) {
                return false;
            }
            type = m.group(1);
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
            z = Integer.parseInt(m.group(4));
        } else {
            return false;
        }
        StubServer.reply(exchange, 200, "image/png", render(host, type, z, x, y));
        return true;
    }

    private static byte[] render(String host, String type, int z, int x, int y) throws IOException {
        boolean sat = "sat".equals(type);
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(sat ? new Color(0x3c5a3c) : new Color(0xf2efe6));
        g.fillRect(0, 0, 256, 256);
        g.setColor(sat ? new Color(0x9fbf9f) : new Color(0xc8c0b0));
        g.drawRect(0, 0, 255, 255);
        g.setColor(sat ? Color.WHITE : Color.DARK_GRAY);
        g.drawString(host, 8, 100);
        g.drawString(sat ? "satellite" : "map", 8, 120);
        g.drawString(z + "/" + x + "/" + y, 8, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
