/*
 * Normalizes the types a page accepts for uploads into MIME types, decides whether camera capture
 * fits them, and whether a captured photo should be used.
 */
package local.shell;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class UploadPolicy {
    public static String[] types(String[] accepted) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (accepted != null) {
            for (String item : accepted) {
                if (item == null) {
                    continue;
                }
                // Each entry may hold several comma-separated values; they are trimmed,
                // lowercased, mapped from known extensions, and any other text not shaped like
                // type/subtype becomes application/octet-stream. For example, an unknown extension
                // such as .docx becomes application/octet-stream.
                for (String part : item.split(",")) {
                    String value = part.trim().toLowerCase(Locale.ROOT);
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (value.equals(".jpg") || value.equals(".jpeg") || value.equals("image/jpg")) {
                        value = "image/jpeg";
                    } else if (value.equals(".png")) {
                        value = "image/png";
                    } else if (value.equals(".gif")) {
                        value = "image/gif";
                    } else if (value.equals(".webp")) {
                        value = "image/webp";
                    } else if (value.equals(".heic")) {
                        value = "image/heic";
                    } else if (value.equals(".heif")) {
                        value = "image/heif";
                    } else if (value.equals(".pdf")) {
                        value = "application/pdf";
                    } else if (value.equals(".mp4")) {
                        value = "video/mp4";
                    } else if (!value.matches("[a-z0-9!#$&^_.+*-]+/[a-z0-9!#$&^_.+*-]+")) {
                        value = "application/octet-stream";
                    }
                    // LinkedHashSet keeps first-seen order and drops duplicates; e.g. ".JPG,
                    // image/png" then "image/jpeg" gives image/jpeg, image/png.
                    values.add(value);
                }
            }
        }
        return values.isEmpty() || values.contains("*/*")
            ? new String[]{"*/*"}
            : values.toArray(new String[0]);
    }

    /**
     * Expects non-null entries, as types() returns; image/png alone gives false.
     */
    public static boolean canTakePhoto(String[] types) {
        for (String value : types) {
            if (value.equals("*/*") || value.equals("image/*") || value.equals("image/jpeg")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A zero-byte capture counts as not taken, even when the camera reported success.
     */
    public static boolean usePhoto(boolean photoResult, long size) {
        return photoResult && size > 0;
    }
}
