/*
 * Renders an image through PngClipboard inside activity.work, showing a progress message, then
 * copies the resulting file to the clipboard under the given name. If copying throws, the rendered
 * file is deleted and the exception message is shown.
 */
package org.dornebex.yixue.offline;

import org.dornebex.clipboard.PngClipboard;

final class ImageClipboard {
    static void copy(MainActivity activity, String name, PngClipboard.Writer writer) {
        activity.work("\u6b63\u5728\u751f\u6210\u526a\u8d34\u677f\u56fe\u7247", () -> PngClipboard.render(activity, writer), file -> {
            try {
                PngClipboard.copy(activity, name, file);
                activity.ui.toast("\u56fe\u7247\u5df2\u590d\u5236\uff0c\u53ef\u5728\u652f\u6301\u7c98\u8d34\u56fe\u7247\u7684\u5e94\u7528\u4e2d\u7c98\u8d34\u3002");
            } catch (Exception ex) {
                // The rendered file is removed so a failed copy leaves no leftover image behind.
                file.delete();
                activity.error("\u672a\u80fd\u590d\u5236\u56fe\u7247\uff0c\u8bf7\u6539\u7528\u4fdd\u5b58\u56fe\u7247\uff1a" + ex.getMessage());
            }
        });
    }
}
