package jp.co.zensavia.securebrowserpro;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The custom views read their styleables by index (PatternView, KeypadView, ExpandTitleFrameLayout,
 * LoginBaseView, ...) and format some strings with arguments; res/values must keep both in step.
 */
@RunWith(RobolectricTestRunner.class)
public class ValuesResourcesTest {

    @Test
    public void styleableIndicesAreTheOnesTheViewsRead() {
        assertEquals(0, R.styleable.PatternView_verticalPadding);
        assertEquals(1, R.styleable.PatternView_horizontalPadding);
        assertEquals(2, R.styleable.PatternView_dotColor);
        assertEquals(3, R.styleable.PatternView_innerRadius);
        assertEquals(4, R.styleable.PatternView_ringColor);
        assertEquals(5, R.styleable.PatternView_outerRadius);
        assertEquals(6, R.styleable.PatternView_ringStrokeWidth);
        assertEquals(7, R.styleable.PatternView_pathColor);
        assertEquals(8, R.styleable.PatternView_pathWidth);
        assertEquals(9, R.styleable.PatternView_showArrow);
        assertEquals(10, R.styleable.PatternView_selectedDotStroke);
        assertEquals(11, R.styleable.PatternView_selectedRingStroke);
        assertEquals(0, R.styleable.KeypadView_enterEnabled);
        assertEquals(1, R.styleable.KeypadView_verticalSpacing);
        assertEquals(2, R.styleable.KeypadView_horizontalSpacing);
        assertEquals(1, R.styleable.ExpandTitleFrameLayout_leftButtonText);
        assertEquals(2, R.styleable.ExpandTitleFrameLayout_buttonId);
        assertEquals(3, R.styleable.ExpandTitleFrameLayout_rightButtonText);
        assertEquals(4, R.styleable.ExpandTitleFrameLayout_rightButtonType);
        assertEquals(5, R.styleable.ExpandTitleFrameLayout_headerTitle);
        assertEquals(6, R.styleable.ExpandTitleFrameLayout_titleId);
        assertEquals(0, R.styleable.SsbMenuItemView_android_textSize);
        assertEquals(1, R.styleable.SsbMenuItemView_android_textColor);
        assertEquals(2, R.styleable.SsbMenuItemView_android_src);
        assertEquals(3, R.styleable.SsbMenuItemView_android_text);
        assertEquals(0, R.styleable.LoginBaseView_loginMode);
        assertEquals(1, R.styleable.LoginBaseView_settingButtonVisible);
        assertEquals(0, R.styleable.LoginPercentRelativeLayout_layout_description);
        assertEquals(1, R.styleable.LoginPercentRelativeLayout_layout_settingEnabled);
        assertEquals(2, R.styleable.LoginPercentRelativeLayout_layout_okButtonText);
        assertEquals(3, R.styleable.LoginPercentRelativeLayout_layout_buttonType);
    }

    @Test
    public void formattedStringsTakeTheCallersArguments() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("The connectable time ends at 17:30 (7 minutes left). You will then be logged out.",
                context.getString(R.string.msg_warning_connectale_time_limit, "17:30", 7L));
        assertEquals("The PIN must be 4 to 10 digits long.",
                context.getString(R.string.msg_passCode_withoutRange, 4, 10));
        assertEquals("var targetEl=document.getElementById('login');",
                context.getString(R.string.script_targetEl_getElementById, "login"));
    }
}
