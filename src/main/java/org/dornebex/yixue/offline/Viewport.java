/*
 * Saves and reapplies the scroll position of the first ListView or ScrollView in a view tree, so a
 * rebuilt screen can return to the same place. capture records a list's first visible position and
 * pixel offset, or a scroll view's offsets plus the content child at the scroll top and the
 * distance into it. restore finds the surface in the new tree and reapplies the position on every
 * layout pass until its returned Runnable is run.
 */
package org.dornebex.yixue.offline;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;

final class Viewport {
  final boolean list;
  final int first;
  final int offset;
  final int x;
  final int y;
  final int anchor;
  final int relative;

  Viewport(
      boolean list, int first, int offset, int x, int y, int anchor, int relative) {
    this.list = list;
    this.first = first;
    this.offset = offset;
    this.x = x;
    this.y = y;
    this.anchor = anchor;
    this.relative = relative;
  }

  /**
   * Searches depth first, testing root before its children, and returns the first ListView or
   * ScrollView found, or null when there is none.
   */
  static View surface(View root) {
    if (root instanceof ListView || root instanceof ScrollView) return root;
    if (!(root instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) root;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = surface(group.getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  static Viewport capture(View root) {
    View surface = surface(root);
    if (surface instanceof ListView) {
      ListView list = (ListView) surface;
      View first = list.getChildAt(0);
      return new Viewport(
          true,
          list.getFirstVisiblePosition(),
          first == null ? 0 : first.getTop(),
          0,
          0,
          -1,
          0);
    }
    if (surface instanceof ScrollView) {
      ScrollView scroll = (ScrollView) surface;
      int anchor = -1;
      int relative = 0;
      View child = scroll.getChildAt(0);
      if (child instanceof ViewGroup) {
        ViewGroup content = (ViewGroup) child;
        for (int i = 0; i < content.getChildCount(); i++) {
          // The last child whose top is at or above the scroll position becomes the anchor; with
          // tops 0, 300 and 700 and scrollY 450, anchor is 1 and relative is 150.
          if (content.getChildAt(i).getTop() <= scroll.getScrollY()) {
            anchor = i;
            relative = scroll.getScrollY() - content.getChildAt(i).getTop();
          }
        }
      }
      return new Viewport(
          false,
          0,
          0,
          scroll.getScrollX(),
          scroll.getScrollY(),
          anchor,
          relative);
    }
    return null;
  }

  Runnable restore(View root) {
    View surface = surface(root);
    if (surface == null) return () -> {};
    // One-element arrays give the lambda mutable state; MIN_VALUE means nothing has been applied
    // yet.
    final boolean[] done = {false};
    final int[] applied = {Integer.MIN_VALUE};
    Runnable restore = () -> {
      if (done[0]) return;
      if (list && surface instanceof ListView) {
        ListView list = (ListView) surface;
        // A list is positioned only once, after its adapter has rows, and the index is clamped, so
        // position 40 on a 10-row list goes to row 9.
        if (list.getCount() == 0 || applied[0] != Integer.MIN_VALUE) return;
        applied[0] = 0;
        list.setSelectionFromTop(Math.min(first, list.getCount() - 1), offset);
      } else if (!list && surface instanceof ScrollView) {
        ScrollView scroll = (ScrollView) surface;
        View child = scroll.getChildAt(0);
        int expected = y;
        if (anchor >= 0 && child instanceof ViewGroup) {
          ViewGroup content = (ViewGroup) child;
          if (anchor < content.getChildCount()) {
            expected = content.getChildAt(anchor).getTop() + relative;
          }
        }
        // A scroll view is scrolled again whenever the anchor's target moves or the view has
        // drifted from it.
        if (applied[0] != expected || scroll.getScrollY() != expected) {
          applied[0] = expected;
          scroll.scrollTo(x, expected);
        }
      }
    };
    ViewTreeObserver.OnGlobalLayoutListener listener =
        restore::run;
    surface.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    surface.post(restore);
    // Running this stops restoring: done turns any queued call into a no-op, and the listener is
    // removed only while the observer is alive, because removing from a dead observer throws.
    return () -> {
      done[0] = true;
      if (surface.getViewTreeObserver().isAlive()) {
        surface.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
      }
    };
  }
}
