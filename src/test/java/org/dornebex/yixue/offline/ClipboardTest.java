/*
 * Checks how images and exports leave the app. A copied scripture image is served through the
 * app's clipboard content provider, which answers type and name queries, reads as a PNG, and
 * refuses writes and malformed addresses. The other tests export a cast and the whole scripture
 * through the system file saver and the clipboard.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.ListView;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ClipboardTest extends AppRun {
  /** Starts the app and copies the first record of 键 as an image, as a user does. */
  Uri copyRecordImage() {
    start();
    click(app.navigation, "卦典");
    click("键");
    recordMenu(0, "复制本条经文图片");
    return clipboardImage();
  }

  @Test public void scriptureRecordImageIsServedToOtherApps() throws Exception {
    Uri uri = copyRecordImage();
    ContentResolver resolver = app.getContentResolver();
    // The URI's authority names the app's own provider.
    assertEquals("org.dornebex.yixue.offline.clipboard", uri.getAuthority());
    assertEquals("image/png", resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The single row's display name is what a pasting app shows as the file name.
      assertEquals("易学配卦.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
    // The decoded bitmap is exactly ScriptureImage.WIDTH pixels wide.
    assertEquals(ScriptureImage.WIDTH, readImage(uri).getWidth());
  }

  @Test public void providerRefusesWritesAndMalformedAddresses() throws Exception {
    Uri uri = copyRecordImage();
    ContentResolver resolver = app.getContentResolver();
    // Each write mode must throw FileNotFoundException; reaching fail means a writable descriptor
    // was opened.
    for (String mode : new String[] {"w", "rw", "rwt"}) {
      try {
        resolver.openFileDescriptor(uri, mode);
        fail(mode);
      } catch (FileNotFoundException expected) {
        // read only
      }
    }
    // A path climbing out with .. gets no type, and opening it is refused the same way a write is.
    Uri malformed = uri.buildUpon().path("../shared_prefs/x.png").build();
    assertNull(resolver.getType(malformed));
    // A query carrying an extra parameter returns no cursor at all.
    assertNull(resolver.query(uri.buildUpon().appendQueryParameter("a", "b").build(), null, null, null, null));
    try {
      resolver.openFileDescriptor(malformed, "r");
      fail();
    } catch (FileNotFoundException expected) {
      // refused
    }
  }

  @Test public void castExportOffersFiveChoicesMarkdownAndImage() throws Exception {
    start();
    cast("出行", "123", "456", "789");
    click("导出 / 复制此记录");
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // The export dialog lists five non-empty choices plus a cancel button.
    assertEquals(5, choices.getCount());
    for (int i = 0; i < 5; i++) assertTrue(!String.valueOf(choices.getItemAtPosition(i)).isEmpty());
    assertEquals("取消", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // Choice 2 sends Markdown to the file saver; choice 4, used below, copies an image to the
    // clipboard.
    org.robolectric.Shadows.shadowOf(choices).performItemClick(2);
    idle();
    String markdown = saved(".md");
    assertTrue(markdown, markdown.contains("晋"));
    click("导出 / 复制此记录");
    org.robolectric.Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
    idle();
    assertTrue(readImage(clipboardImage()).getWidth() > 0);
  }

  @Test public void scriptureLatexCarriesTitlesAndALocalAnnotation() {
    start();
    click(app.navigation, "卦典");
    click("键");
    recordMenu(0, "添加整条注释");
    answerPrompt("大而亨通");
    click(app.navigation, "资料");
    click("经文与林辞导出");
    click("LaTeX 章节");
    String latex = saved(".tex");
    assertTrue(latex.contains("\\chapter{键卦}") && latex.contains("\\chapter{未济卦}"));
    // The note added to the first record follows its text as a footnote on the next line.
    assertTrue(latex.contains("元亨，利贞。\n\\footnote{大而亨通}"));
  }
}
