package com.elromex.live255.store;

import android.content.res.Resources;

import com.elromex.live255.R;
import com.elromex.live255.testing.LiveTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/** res/values/public.xml keeps every resource at its id in the first commit's R.java. */
@RunWith(LiveTestRunner.class)
public class ResourceIdsTest {
    private static final String PACKAGE = "com.elromex.live255";
    private static final Pattern REFERENCE =
            Pattern.compile("(?<![\\w.])R\\.(layout|string|drawable)\\.(?!class\\b)(\\w+)");
    private static final String COMMENT = "/\\*[\\s\\S]*?\\*/|//[^\\n]*";

    @Test
    public void everyDefinedResourceHasItsRJavaIdAndEveryReferencedOneIsDefined() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                String name = field.getName();
                int id = field.getInt(null);
                int found = res.getIdentifier(name, type.getSimpleName(), PACKAGE);
                if (found != 0 && found != id) {
                    wrong.add(type.getSimpleName() + "/" + name + " is 0x" + Integer.toHexString(found));
                }
                String atId = nameAt(res, id);   // names with dots (styles) are found by id
                if (atId != null && !atId.equals(type.getSimpleName() + "/" + name)) {
                    wrong.add("0x" + Integer.toHexString(id) + " is " + atId + ", not " + name);
                }
            }
        }
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = REFERENCE.matcher(
                        new String(Files.readAllBytes(file), "UTF-8").replaceAll(COMMENT, ""));
                while (m.find()) {
                    if (!file.endsWith("R.java") && res.getIdentifier(m.group(2), m.group(1), PACKAGE) == 0) {
                        wrong.add(m.group(1) + "/" + m.group(2) + " (used in " + file.getFileName() + ") is not defined");
                    }
                }
            }
        }
        assertEquals("", String.join("\n", wrong));
    }

    /** "type/entry" (dots as in Java) of the resource at id, or null if there is none. */
    private static String nameAt(Resources res, int id) {
        try {
            return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
