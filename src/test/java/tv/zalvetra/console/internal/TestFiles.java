/*
 * Test helpers for the console's static state and inputs. resetCaches clears, by reflection, the
 * manifest's loaded flag and the installer's cached result. writeConfig writes the config file and
 * reloads it. addAsset adds a one-entry zip to the AssetManager. apk builds a zip whose only entry
 * is a binary AndroidManifest.xml, put together chunk by chunk in a little-endian buffer.
 */
package tv.zalvetra.console.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests supply as the game's assets and the console's files, and the reset of the
 * static caches between tests.
 */
class TestFiles {
    static void resetCaches() throws Exception {
        setStatic(OuyaManifest.class, "loaded", false);
        setStatic(FrameworkInstaller.class, "cachedResult", null);
    }

    /**
     * The fields are static, so the receiver is null; setAccessible opens private fields. A
     * renamed field makes getDeclaredField throw, failing every test that resets.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Writes ouya_config.properties where OuyaConfiguration reads it, and loads it. */
    static void writeConfig(String properties) throws Exception {
        File file = new File(OuyaConfiguration.CONFIG_PATH);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), properties.getBytes("UTF-8"));
        OuyaConfiguration.loadProperties();
    }

    static void addAsset(Context context, String name, byte[] content) throws Exception {
        // Each call makes a new archive in the cache dir, so assets from earlier calls stay added.
        // The entry sits under assets/ because that is where the archive's assets are looked up.
        File zip = File.createTempFile("assets", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(content);
            out.closeEntry();
        }
        context.getAssets().addAssetPath(zip.getPath());
    }

    /** An APK holding only a binary AndroidManifest.xml: package tv.zalvetra and a versionCode. */
    static byte[] apk(int versionCode) throws Exception {
        String[] strings = {"versionCode", "android", "http://schemas.android.com/apk/res/android",
                "manifest", "package", "tv.zalvetra"};
        // Each string is written as a 16-bit length, its UTF-16 chars and a zero short. The six
        // strings take 24, 18, 88, 20, 18 and 26 bytes, which is 194 in all.
        ByteBuffer chars = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer offsets = ByteBuffer.allocate(4 * strings.length).order(ByteOrder.LITTLE_ENDIAN);
        for (String s : strings) {
            // The offset is recorded before the string is written, counting from the start of the
            // chars.
            offsets.putInt(chars.position());
            chars.putShort((short) s.length());
            for (char c : s.toCharArray()) chars.putChar(c);
            chars.putShort((short) 0);
        }
        while (chars.position() % 4 != 0) chars.put((byte) 0);
        // After padding to 196 bytes: 28 + 24 + 196 = 248.
        int poolSize = 28 + offsets.capacity() + chars.position();
        ByteBuffer xml = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The int at byte 4 starts as 0 and is overwritten with the document's total length once
        // every chunk is written.
        xml.putShort((short) 0x0003).putShort((short) 8).putInt(0);
        // string pool, then the resource id of the attribute name "versionCode"
        xml.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize).putInt(strings.length)
                .putInt(0).putInt(0).putInt(28 + offsets.capacity()).putInt(0);
        // Only the used part of chars is copied; its start, 28 + 24 = 52, matches the offset
        // written just above.
        xml.put(offsets.array()).put(chars.array(), 0, chars.position());
        xml.putShort((short) 0x0180).putShort((short) 8).putInt(12).putInt(0x0101021b);
        // <manifest xmlns:android=... android:versionCode=... package="tv.zalvetra"/>
        xml.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(2);
        xml.putShort((short) 0x0102).putShort((short) 16).putInt(76).putInt(1).putInt(-1).putInt(-1).putInt(3)
                .putShort((short) 20).putShort((short) 20).putShort((short) 2).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0);
        xml.putInt(2).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x10).putInt(versionCode);
        xml.putInt(-1).putInt(4).putInt(5).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(5);
        xml.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(3);
        xml.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(2);
        // The length is known only now; the 1024-byte buffer leaves room for every chunk above.
        xml.putInt(4, xml.position());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // Only the written bytes go out, not the whole 1024-byte buffer.
            out.write(xml.array(), 0, xml.position());
            out.closeEntry();
        }
        return bytes.toByteArray();
    }
}
