package com.cyvovik.bydautolock.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvovik.bydautolock.R;

import java.util.function.BooleanSupplier;

/**
 * 홈 화면을 한 화면에 맞추는 스크롤뷰.
 *
 * 세로 화면에서는 onMeasure 에서 콘솔(sv_console)을 잠깐 0 높이로 두고 본문 높이를 잰 뒤, 남은 세로를 콘솔에 준다.
 * 남은 세로가 콘솔 3줄 미만이면 콘솔을 접는다: 높이는 한 줄 높이와 최신 로그 줄 높이 중 큰 값, 나머지는 콘솔 하단 패딩으로 채운다.
 * 가로 화면에서는 XML 에 지정된 콘솔 높이를 그대로 되돌린다.
 * 콘솔 높이가 바뀔 때 콘솔이 최신에 붙어 있었으면 onLayout 뒤 다시 최신 위치로 스크롤한다.
 */
public class HomeFitScrollView extends ScrollView {

    /** 남은 세로가 콘솔 이 줄 수보다 적으면 콘솔을 접는다. */
    public static final int MIN_CONSOLE_LINES = 3;

    /** 줄 높이 측정용 고정 프로브 텍스트(개행 포함 3줄). */
    static final String PROBE = "[00:00:00] 가A\n[00:00:00] 가A\n[00:00:00] 가A";
    /** 프로브로 잰 콘솔 한 줄 높이 캐시와, 그 측정 조건을 담은 키. */
    private static String sProbeKey;
    private static int sProbeLine;

    /** 마지막으로 맞춘 콘솔 높이(px). 아직 없거나 가로 화면이면 -1. */
    private int lastConsoleH = -1;
    /** XML 이 지정한 콘솔 LayoutParams.height 캐시. 가로 화면에서 복원용. */
    private int xmlConsoleH = Integer.MIN_VALUE;
    /** onLayout 이 끝난 뒤 콘솔을 최신으로 다시 스크롤할지. */
    private boolean stickPending;

    public HomeFitScrollView(Context c) { super(c); }
    public HomeFitScrollView(Context c, AttributeSet a) { super(c, a); }
    public HomeFitScrollView(Context c, AttributeSet a, int s) { super(c, a, s); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View consoleRow = findViewById(R.id.sv_console);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY || getChildCount() == 0
                || !(consoleRow instanceof ScrollView)) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        ScrollView consoleSv = (ScrollView) consoleRow;
        // XML 이 지정한 콘솔 세로 크기를 한 번 캐시(MATCH_PARENT/dp/WRAP_CONTENT 무엇이든 복원용).
        if (xmlConsoleH == Integer.MIN_VALUE && consoleSv.getLayoutParams() != null) {
            xmlConsoleH = consoleSv.getLayoutParams().height;
        }
        // 가로 화면에서는 XML 레이아웃을 그대로 둔다.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (xmlConsoleH != Integer.MIN_VALUE) setConsoleHeight(consoleSv, xmlConsoleH);
            setConsoleBottomPad(consoleSv, 0);
            // Reset so that returning to portrait counts as a first fit.
            lastConsoleH = -1;
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        View scroll = getChildAt(0);
        int currentH = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
        int consoleIdeal = consoleLineHeight(consoleSv);

        // 콘솔을 잠깐 0으로 둬 본문 자연 높이를 잰다.
        setConsoleHeight(consoleSv, 0);
        // Measuring with the console at height 0 makes the child's measured height the body alone,
        // so contentH is whatever the console can have. Example: 1000 available, body 700, margins
        // 20 gives 280; with a 40px line, 280 is at least 120, so the console gets all 280.
        measureChildWithMargins(scroll, widthSpec, 0, heightSpec, 0);
        int margin = 0;
        ViewGroup.LayoutParams slp = scroll.getLayoutParams();
        if (slp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) slp;
            margin = mlp.topMargin + mlp.bottomMargin;
        }
        int contentH = currentH - scroll.getMeasuredHeight() - margin;
        // 여유가 있으면 콘솔이 남은 세로를 전부 쓴다.
        // 모자라면 콘솔을 최신 줄 높이로 접고, 남는 높이는 하단 패딩으로 채운다.
        boolean collapseConsole = collapseFor(contentH, consoleIdeal);
        // Collapsed example with a 40px line: a latest entry line of 60 gives height 60 and pad 0,
        // and one of 30 gives height 40 and pad 10. When no line can be read, the fallback equals
        // consoleIdeal, so pad is 0.
        int collapsedContentH = collapseConsole ? collapsedWindowHeight(consoleSv, consoleIdeal) : 0;
        int colH = collapseConsole ? Math.max(consoleIdeal, collapsedContentH) : contentH;
        int consoleBottomPad = collapseConsole ? colH - collapsedContentH : 0;
        setConsoleBottomPad(consoleSv, consoleBottomPad);
        // Re-snap after a size change only if the console already showed the latest entry. The
        // first portrait fit that collapses always snaps, wherever it is scrolled.
        if (lastConsoleH >= 0 && colH != lastConsoleH && isConsoleAtLatest(consoleSv)) stickPending = true;
        if (lastConsoleH < 0 && collapseConsole) stickPending = true;
        lastConsoleH = colH;
        setConsoleHeight(consoleSv, colH);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 콘솔 크기를 바꾼 측정 후, 레이아웃 통과 뒤 콘솔을 최신으로 스크롤한다.
        if (stickPending) {
            stickPending = false;
            View consoleRow = findViewById(R.id.sv_console);
            if (consoleRow instanceof ScrollView) scrollConsoleToLatest((ScrollView) consoleRow);
        }
    }

    /** 남은 세로 {@code contentH} 에 맞는 콘솔 높이. 접어야 하면 한 줄 높이({@code consoleIdeal}), 아니면 남은 세로 전부. */
    static int consoleHeightFor(int contentH, int consoleIdeal) {
        return collapseFor(contentH, consoleIdeal) ? consoleIdeal : contentH;
    }

    /** 접힌 콘솔에 보일 최신 로그 줄의 높이. 잴 수 없으면 {@code fallbackHeight}. */
    static int collapsedWindowHeight(ScrollView consoleSv, int fallbackHeight) {
        View child = consoleSv.getChildCount() > 0 ? consoleSv.getChildAt(0) : null;
        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            Layout layout = tv.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                int line = latestStartLine(tv, layout);
                // 빈 줄이면 그 높이를 쓰지 않는다.
                if (layout.getLineStart(line) != layout.getLineEnd(line)) {
                    int h = layout.getLineBottom(line) - layout.getLineTop(line);
                    if (h > 0) return h;
                }
            }
        }
        return fallbackHeight;
    }

    /** 콘솔 하단 패딩을 값이 바뀔 때만 설정한다. */
    private static void setConsoleBottomPad(ScrollView consoleSv, int padding) {
        if (consoleSv.getPaddingBottom() != padding) {
            consoleSv.setPadding(consoleSv.getPaddingLeft(), consoleSv.getPaddingTop(), consoleSv.getPaddingRight(), padding);
        }
    }

    /** 콘솔 세로 크기를 바꾸고, 이 뷰까지 조상을 올라가며 forceLayout 해 다시 측정되게 한다. */
    private void setConsoleHeight(ScrollView consoleSv, int h) {
        ViewGroup.LayoutParams clp = consoleSv.getLayoutParams();
        if (clp != null) clp.height = h;
        View v = consoleSv;
        // Walks up from the console to this view, excluding it, so the next super.onMeasure
        // re-measures the changed chain. If the console isn't under this view, the walk ends at
        // the root.
        while (v != null && v != this) {
            v.forceLayout();
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
    }

    /** 콘솔 TextView 한 줄 높이. 프로브 3줄을 StaticLayout 으로 배치해 둘째 줄 높이를 재고 getLineHeight 와 큰 쪽을 쓴다.
     *  글자 크기/typeface/locale/scale-x/줄 간격/폰트 패딩/fallback 줄 간격을 키로 캐시한다. */
    static int consoleLineHeight(ScrollView consoleSv) {
        View child = consoleSv.getChildCount() > 0 ? consoleSv.getChildAt(0) : null;
        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            TextPaint paint = tv.getPaint();
            boolean fallbackSpacing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && tv.isFallbackLineSpacing();
            // The cache is static and shared by every instance. Any change in these fields forces
            // a new probe. The typeface is compared by identity, not equality.
            String key = Float.floatToIntBits(paint.getTextSize()) + "|"
                    + System.identityHashCode(paint.getTypeface()) + "|"
                    + paint.getTextLocales().toLanguageTags() + "|"
                    + Float.floatToIntBits(paint.getTextScaleX()) + "|"
                    + Float.floatToIntBits(tv.getLineSpacingMultiplier()) + "|"
                    + Float.floatToIntBits(tv.getLineSpacingExtra()) + "|"
                    + tv.getIncludeFontPadding() + "|"
                    + fallbackSpacing;
            if (!key.equals(sProbeKey)) {
                // A 65536px width keeps probe lines from wrapping, so there are exactly three
                // lines from the newlines. The middle line is measured because, with font padding
                // on, the first and last lines get extra top or bottom padding.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(PROBE, 0, PROBE.length(),
                        paint, 65536)
                        .setLineSpacing(tv.getLineSpacingExtra(), tv.getLineSpacingMultiplier())
                        .setIncludePad(tv.getIncludeFontPadding());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setUseLineSpacingFromFallbacks(fallbackSpacing);
                }
                StaticLayout one = builder.build();
                int probe = 0;
                if (one.getLineCount() >= MIN_CONSOLE_LINES) probe = one.getLineBottom(1) - one.getLineTop(1);
                // 프로브 줄 높이와 TextView 줄 높이 중 큰 값을 캐시한다.
                sProbeLine = Math.max(tv.getLineHeight(), probe);
                sProbeKey = key;
            }
            // If both the probe and getLineHeight give 0, use 17dp, for example 45px at density
            // 2.625.
            if (sProbeLine > 0) return sProbeLine;
        }
        return Math.round(17f * consoleSv.getResources().getDisplayMetrics().density); // fallback(17dp)
    }

    /** 콘솔이 접혀 있는지(패딩 뺀 높이가 한 줄 높이 2배 미만). */
    public static boolean isConsoleCollapsed(ScrollView consoleSv) {
        int viewport = consoleSv.getHeight() - consoleSv.getPaddingTop() - consoleSv.getPaddingBottom();
        // A console with no height yet (0 or less) never counts as collapsed.
        return viewport > 0 && viewport < consoleLineHeight(consoleSv) * 2;
    }

    /** 콘솔이 현재 최신 줄에 붙어 있는지. 넓으면 스크롤 한계 기준, 접혀 있으면 목표 scrollY 와의 거리(1px 여유)로 판정한다. */
    public static boolean isConsoleAtLatest(ScrollView consoleSv) {
        if (!isConsoleCollapsed(consoleSv)) return !consoleSv.canScrollVertically(1);
        // One pixel of slack absorbs rounding in scroll positions.
        return consoleSv.getScrollY() >= latestScrollY(consoleSv) - 1;
    }

    /** {@code following} 이 참이고 콘솔이 최신에 붙어 있을 때만 다음 post 에서 최신 위치로 스크롤한다. */
    public static void updateFollowingLatest(ScrollView consoleSv, BooleanSupplier following) {
        // The check runs now, before the post, so it reflects the position before new text grows
        // the content.
        boolean atLatest = isConsoleAtLatest(consoleSv);
        if (!following.getAsBoolean() || !atLatest) return;
        consoleSv.post(() -> scrollConsoleToLatest(consoleSv));
    }

    /** 콘솔을 최신 로그로 내린다. 접혀 있으면 최신 줄 top 기준 scrollY 로, 아니면 맨 아래(한계)로 내린다. */
    public static void scrollConsoleToLatest(ScrollView consoleSv) {
        if (!isConsoleCollapsed(consoleSv)) {
            consoleSv.fullScroll(View.FOCUS_DOWN);
            return;
        }
        consoleSv.scrollTo(0, latestScrollY(consoleSv));
    }

    /** 마지막 로그 항목이 시작하는 레이아웃 줄. 끝의 개행 하나는 무시한다. */
    static int latestStartLine(TextView tv, Layout layout) {
        CharSequence text = tv.getText();
        int end = text.length();
        if (end > 0 && text.charAt(end - 1) == '\n') --end;
        // Example "a\nb\n": the trailing newline is dropped, the previous newline is at 1, so
        // start is 2, the line holding "b".
        int start = end > 0 ? TextUtils.lastIndexOf(text, '\n', end - 1) + 1 : 0;
        return layout.getLineForOffset(start);
    }

    /** 최신 항목의 첫 줄이 맨 위에 오는 scrollY(스크롤 한계 이내). 자식이 없으면 0. */
    static int latestScrollY(ScrollView consoleSv) {
        View child = consoleSv.getChildCount() > 0 ? consoleSv.getChildAt(0) : null;
        if (child == null) return 0;
        int viewport = consoleSv.getHeight() - consoleSv.getPaddingTop() - consoleSv.getPaddingBottom();
        int maxY = Math.max(0, child.getHeight() - viewport);
        if (child instanceof TextView) {
            TextView tv = (TextView) child;
            Layout layout = tv.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                int textTop = layout.getLineTop(latestStartLine(tv, layout)) + tv.getTotalPaddingTop();
                // The result is clamped to 0..maxY, so short text or a tall viewport never scrolls
                // past the limit.
                maxY = Math.max(0, Math.min(maxY, textTop));
            }
        }
        return maxY;
    }

    /** 남은 세로가 콘솔 3줄 미만이면 접는다. */
    static boolean collapseFor(int contentH, int consoleIdeal) {
        // With a 40px line, 119 collapses and 120 doesn't.
        return contentH < consoleIdeal * MIN_CONSOLE_LINES;
    }
}
