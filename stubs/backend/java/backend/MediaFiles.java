// Backend stand-in: the files the seed names that screens open (seed.json "media": posts' pictures and attachments,
// chapter documents and videos, exam papers, OMR sheets and question pictures, doubt answers). Each path answers a
// small file of its type: a one-colour picture, a one-page PDF of its text, the short video in stubs/backend/media,
// or its text as is.
package backend;

import static backend.Backend.collection;
import static backend.Backend.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

final class MediaFiles {

    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "png", "image/png",
            "pdf", "application/pdf", "mp4", "video/mp4", "ts", "video/mp2t", "m3u8", "application/vnd.apple.mpegurl");

    private MediaFiles() {
    }

    static void register() {
        for (JsonElement element : collection("media")) {
            JsonObject media = element.getAsJsonObject();
            String path = text(media, "path");
            String type = media.has("type") ? text(media, "type") : TYPES.get(path.substring(path.lastIndexOf('.') + 1));
            byte[] file = type.startsWith("image/") ? picture(type.substring(6), path)
                    : type.equals("application/pdf") ? ClassworkServices.pdf(text(media, "text"))
                    : type.startsWith("video/") ? video(type)
                    : text(media, "text").getBytes(StandardCharsets.UTF_8);
            Backend.HANDLERS.put(path, exchange -> Backend.send(exchange, 200, type, file));
        }
    }

    /** The short sample video: MP4, or its MPEG-TS copy (video/mp2t) for HLS playlists. */
    static byte[] video(String type) {
        try {
            return Files.readAllBytes(Path.of("stubs/backend/media/sample." + (type.endsWith("mp2t") ? "ts" : "mp4")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A 320x200 picture of one colour, told apart by the path. */
    private static byte[] picture(String format, String path) {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
