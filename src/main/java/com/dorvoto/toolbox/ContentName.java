package com.dorvoto.toolbox;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of new screens: "Screen N" plus the file's extension, N one past the highest number a
 * screen of the project already has.
 */
public class ContentName {
    private static final Pattern NAME = Pattern.compile("^Screen (\\d+)");

    public static int nextIndex(Project project) {
        int max = 0;
        if (project.images != null) {
            for (Content c : project.images) {
                if (c.name == null) continue;
                Matcher m = NAME.matcher(c.name);
                if (m.find()) {
                    try {
                        max = Math.max(max, Integer.parseInt(m.group(1)));
                    } catch (NumberFormatException e) {
                        // too long to be one of ours
                    }
                }
            }
        }
        return max + 1;
    }

    public static String toName(int index, File file) {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        return "Screen " + index + (dot >= 0 ? fileName.substring(dot) : "");
    }
}
