package local.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UploadPolicyTest {
    @Test
    public void typesMapExtensionsDropDuplicatesAndLetAnyTypeWin() {
        // ".JPG" and "image/jpg" both become image/jpeg and are kept once. ".docx" falls back to
        // octet-stream, and the null and blank entries are dropped.
        assertArrayEquals(new String[] {"image/jpeg", "image/png", "application/octet-stream"},
            UploadPolicy.types(new String[] {".JPG, image/png", null, "image/jpg", ".docx", " "}));
        assertArrayEquals(new String[] {"*/*"}, UploadPolicy.types(new String[] {"image/*", "*/*"}));
        // A null accept list allows any type.
        assertArrayEquals(new String[] {"*/*"}, UploadPolicy.types(null));
    }

    @Test
    public void photosFitImageTypesAndCountOnlyWithBytes() {
        assertTrue(UploadPolicy.canTakePhoto(new String[] {"image/png", "image/*"}));
        assertTrue(UploadPolicy.canTakePhoto(new String[] {"*/*"}));
        assertFalse(UploadPolicy.canTakePhoto(new String[] {"image/png"}));
        // A photo is used only when the capture succeeded and the file has at least one byte.
        assertTrue(UploadPolicy.usePhoto(true, 1));
        assertFalse(UploadPolicy.usePhoto(true, 0));
        assertFalse(UploadPolicy.usePhoto(false, 1));
    }
}
