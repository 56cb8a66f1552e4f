package com.norvavel.postern;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): the host, Robolectric, starts the app as Android does
 * (PosternApp, then PosternMain) with the stand-ins from stubs/, prints the drawer's titles and
 * the page shown, and writes a picture of the screen to target/postern-start.png.
 */
public class PosternLauncher extends PosternTestBase {

    @Test
    public void launch() throws Exception {
        PosternMain main = start();

        for (int entry = 0; entry < 9; entry++) {
            System.out.println("drawer: " + drawerTitle(main, entry));
        }
        System.out.println("page " + pageNumber() + ": " + page().getClass().getSimpleName());

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target", "postern-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        List<String> errors = ShadowLog.getLogs().stream().filter(log -> log.type >= Log.ERROR)
                .map(log -> log.tag + ": " + log.msg).collect(Collectors.toList());
        assertEquals("errors in the log", List.of(), errors);
    }
}
