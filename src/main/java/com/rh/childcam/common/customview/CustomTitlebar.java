/*
 * Builds a reusable title bar by inflating view_custom_titlebar into this RelativeLayout and
 * keeping references to its container, a left icon, a back text, the title, a right text and two
 * right icons. Callers first pick a layout with one of the init methods, which set child
 * visibilities, then adjust text, colors and backgrounds with the setters. Clicks on the back
 * text, left icon, right text and both right icons all go to one listener. That listener maps the
 * view id to a ButtonType and forwards it to the callback registered with
 * setButtonOnClickCallback. Every field is assigned in inflateView, so both constructors must run
 * it before any other method is used.
 */
package com.rh.childcam.common.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.dashcam.R;
import com.rh.childcam.utils.ResourceUtils;

public class CustomTitlebar extends RelativeLayout implements View.OnClickListener {

    /**
     * 按钮不存在
     **/
    public static final int IMG_NO = -1;
    /**
     * 按钮图标为默认图标
     **/
    public static final int IMG_DEFAULT = 0;

    private RelativeLayout mRlView;
    /**
     * Of the two right icons, the one bound to iv_titlebar_alright is shown only by
     * initViewNoRightTxt, initViewNoTitle(String, int, int) and initViewNoLeft. All other init
     * methods hide it, except initCustom, which leaves it as it is.
     */
    private ImageView mIvLeft, mIvRight, mIvAlRight;
    private TextView mTvBack, mTvTitle, mTvRight;
    /**
     * Null until setButtonOnClickCallback is called, and clicks are ignored while it is null.
     */
    private ButtonCallback mButtonCallback;

    public CustomTitlebar(Context context) {
        super(context);
        this.inflateView(context);
    }

    public CustomTitlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateView(context);
    }

    private void inflateView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views as children of this titlebar, so
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.view_custom_titlebar, this);

        mRlView = findViewById(R.id.rl_titlebar_view);
        mIvLeft = findViewById(R.id.iv_titlebar_left);
        mTvTitle = findViewById(R.id.tv_titlebar_title);

        mTvBack = findViewById(R.id.tv_titlebar_back);
        mTvRight = findViewById(R.id.tv_titlebar_right);
        mIvRight = findViewById(R.id.iv_titlebar_right);
        mIvAlRight = findViewById(R.id.iv_titlebar_alright);

        // Listeners are skipped in the layout editor preview, so the preview never dispatches
        // clicks.
        if (!isInEditMode()) {
            mIvLeft.setOnClickListener(mOnClickListener);
            mTvBack.setOnClickListener(mOnClickListener);
            mTvRight.setOnClickListener(mOnClickListener);
            mIvRight.setOnClickListener(mOnClickListener);
            mIvAlRight.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * A null or empty string hides its text view, and otherwise the view is shown with that text.
     */
    public void initCustom(String backTitle, int leftImg, String title,
                           String rightTitle, int rightImg) {
        if (TextUtils.isEmpty(backTitle)) {
            mTvBack.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(backTitle)) {
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setText(backTitle);
        }
        // With leftImg -1 (IMG_NO) the icon is hidden, and with 0 (IMG_DEFAULT) it is shown with
        // the layout's own drawable. Any other value is used as a drawable id for the image
        // source, and visibility is left unchanged, so an icon hidden earlier stays hidden.
        if (leftImg == IMG_NO) {
            mIvLeft.setVisibility(View.GONE);
        } else if (leftImg == IMG_DEFAULT) {
            mIvLeft.setVisibility(View.VISIBLE);
        } else {
            mIvLeft.setImageResource(leftImg);
        }

        if (TextUtils.isEmpty(title)) {
            mTvTitle.setVisibility(View.GONE);

        } else if (!TextUtils.isEmpty(title)) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(title);
        }

        if (TextUtils.isEmpty(rightTitle)) {
            mTvRight.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(rightTitle)) {
            mTvRight.setVisibility(View.VISIBLE);
            mTvRight.setText(rightTitle);
        }

        // Same three-way rule as the left icon, applied to the first right icon.
        if (rightImg == IMG_NO) {
            mIvRight.setVisibility(View.GONE);
        } else if (rightImg == IMG_DEFAULT) {
            mIvRight.setVisibility(View.VISIBLE);
        } else {
            mIvRight.setImageResource(rightImg);
        }

    }

    /**
     * 只有标题的类型
     */
    public void newInitOnlyTitle(String strTitle) {
        // Each newInit method sets all six child views explicitly, so the result does not depend
        // on earlier calls. A null string leaves the view's previous text in place.
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (strTitle != null)
            setTitleTxt(strTitle);
    }

    /**
     * 有返回键，有标题，无右边按钮的类型
     */
    public void newInitTitleAndBack(String strTitle) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);
        if (strTitle != null)
            setTitleTxt(strTitle);
    }

    /**
     * 有返回键，有标题，有右边文字
     */
    public void newInitTitleAndRightTv(String strTitle, String strTvRight) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);
        if (strTitle != null)
            setTitleTxt(strTitle);

        if (strTvRight != null)
            setRightTxt(strTvRight);
    }

    /**
     * 无返回键，有标题，有右边文字
     */
    public void newInitTitleRightTvNoBack(String strTitle, String strTvRight) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);
        if (strTitle != null)
            setTitleTxt(strTitle);

        if (strTvRight != null)
            setRightTxt(strTvRight);
    }

    /**
     * 无返回键，有标题，有右边图标
     */
    public void newInitTitleRightImgNoBack(String strTitle, int rightImgId) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.VISIBLE);
        mIvAlRight.setVisibility(View.GONE);
        if (strTitle != null)
            setTitleTxt(strTitle);

        // IMG_NO keeps the current background while the icon stays visible. IMG_DEFAULT (0) is
        // passed to setBackgroundResource, which removes the background.
        if (CustomTitlebar.IMG_NO != rightImgId)
            setRightIV2Background(rightImgId);
    }

    /**
     * 有返回键，有标题，有右边图标
     */
    public void newInitTitleAndRightImg(String strTitle, int rightImgId) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.VISIBLE);
        mIvAlRight.setVisibility(View.GONE);
        if (strTitle != null)
            setTitleTxt(strTitle);

        if (CustomTitlebar.IMG_NO != rightImgId)
            setRightIV2Background(rightImgId);
    }

    /**
     * @param strTitle
     * @Description: 只有标题的类型
     */
    @Deprecated
    public void initViewOnlyTitle(String strTitle) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (strTitle != null)
            setTitleTxt(strTitle);
    }

    /**
     * @param strTitle
     * @Description: 有标题，无右边按钮的类型
     */
    @Deprecated
    public void initViewNoRight(String backPreTitle, String strTitle) {
        // The title view's visibility changes only when strTitle is non-null, so a null title
        // keeps whatever visibility the title had before.
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (strTitle != null) {
            mTvTitle.setVisibility(View.VISIBLE);

            setTitleTxt(strTitle);
        }
    }

    @Deprecated
    public void initViewNoTitle() {
        // Passing null leaves the title view's visibility and text untouched.
        initViewNoTitle(null);
    }

    /**
     * @param strTitle
     * @Description: 有返回键，有标题，无右边按钮
     */
    @Deprecated
    public void initViewNoTitle(String strTitle) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (strTitle != null) {
            mTvTitle.setVisibility(View.VISIBLE);
            setTitleTxt(strTitle);
        }
    }

    /**
     * @param leftPre
     * @param rightPre
     * @Description: 无返回键，有左右文字
     */
    @Deprecated
    public void initLeftAndRightTxt(String leftPre, String rightPre) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.VISIBLE);
        mTvTitle.setVisibility(View.GONE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (leftPre != null) {
            setBackTxt(leftPre);
        }
        if (rightPre != null) {
            setRightTxt(rightPre);
        }
    }

    @Deprecated
    public void initViewNoTitle(String firPreTitle, String titleTxt) {
        // Forwards to initViewNoRightImg, so the right text is shown and firPreTitle becomes the
        // title.
        initViewNoRightImg(firPreTitle, titleTxt);
    }

    @Deprecated
    public void initViewNoRightImg(String strTitle, String strRight) {
        // A null left title leaves the back text view's visibility as it was.
        initViewNoRightImg(null, strTitle, strRight);
    }

    @Deprecated
    public void initViewNoRightImg(String leftPreTitle, String strTitle,
                                   String strRight) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvTitle.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvRight.setVisibility(View.GONE);
        mIvAlRight.setVisibility(View.GONE);

        if (strTitle != null) {
            setTitleTxt(strTitle);
        }

        if (strRight != null) {
            setRightTxt(strRight);
        }
        // The back text is shown only when leftPreTitle is non-null. Its text goes through
        // setBackTxt, which writes into the title view.
        if (leftPreTitle != null) {
            mTvBack.setVisibility(View.VISIBLE);
            setBackTxt(leftPreTitle);
        }
    }

    @Deprecated
    public void initViewNoRightTxt(String strTitle, int allRightId, int rightId) {
        // For example, initViewNoRightTxt("Files", IMG_NO, id) hides the left icon, back text,
        // right text and the iv_titlebar_alright icon, and shows the title and one right icon with
        // id as its background.
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        if (strTitle != null) {
            setTitleTxt(strTitle);
        }
        mTvRight.setVisibility(View.GONE);
        // Any id other than IMG_NO is set as the background, not the image source.
        if (IMG_NO == allRightId) {
            mIvAlRight.setVisibility(View.GONE);
        } else {
            mIvAlRight.setVisibility(View.VISIBLE);
            mIvAlRight.setBackgroundResource(allRightId);
        }
        if (IMG_NO == rightId) {
            mIvRight.setVisibility(View.GONE);
        } else {
            mIvRight.setVisibility(View.VISIBLE);
            mIvRight.setBackgroundResource(rightId);
        }
    }

    @Deprecated
    public void initViewNoTitle(String strNext, int allRightId, int rightId) {
        mIvLeft.setVisibility(View.VISIBLE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        if (strNext != null) {
            setTitleTxt(strNext);
        }
        mTvRight.setVisibility(View.GONE);
        // Same IMG_NO rule as initViewNoRightTxt, but here the left icon is shown.
        if (IMG_NO == allRightId) {
            mIvAlRight.setVisibility(View.GONE);
        } else {
            mIvAlRight.setVisibility(View.VISIBLE);
            mIvAlRight.setBackgroundResource(allRightId);
        }
        if (IMG_NO == rightId) {
            mIvRight.setVisibility(View.GONE);
        } else {
            mIvRight.setVisibility(View.VISIBLE);
            mIvRight.setBackgroundResource(rightId);
        }
    }

    @Deprecated
    public void initViewNoRightTxt(String strNext, int allRightId) {
        // Passing IMG_NO for rightId hides the second right icon.
        initViewNoRightTxt(strNext, allRightId, IMG_NO);
    }

    @Deprecated
    public void initViewNoLeft(String strTitle, int allRightId, int rightId) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);

        mIvAlRight.setVisibility(View.VISIBLE);
        mIvAlRight.setBackgroundResource(allRightId);
        mIvRight.setVisibility(View.VISIBLE);
        mIvRight.setBackgroundResource(rightId);
    }

    @Deprecated
    public void initViewWithTitleAndRight(String strTitle, String strRightTitle) {
        mIvLeft.setVisibility(View.GONE);
        mTvBack.setVisibility(View.GONE);
        mTvTitle.setVisibility(View.VISIBLE);
        // Text is set directly, without the null checks the other init methods use.
        mTvTitle.setText(strTitle);
        mTvRight.setVisibility(View.VISIBLE);
        mTvRight.setText(strRightTitle);
        mIvAlRight.setVisibility(View.GONE);
        mIvRight.setVisibility(View.GONE);
    }

    public void setRightTxt(String strRightTitle) {
        mTvRight.setText(strRightTitle);
        // The right text also becomes visible and enabled, even if an init method hid it.
        setRightEnable(true);
    }

    public void setTitleTxtColors(int color) {
        // Takes a resolved color value, unlike setRightTxtColor, which takes a resource id.
        mTvTitle.setTextColor(color);
    }

    public void setTitleTxt(String strTitle) {
        mTvTitle.setText(strTitle);
    }

    public void setRightTxtColor(int color) {
        // The argument is passed through ResourceUtils.getResourcesColor before use, so it is not
        // a raw color value.
        mTvRight.setTextColor(ResourceUtils.getResourcesColor(color));
    }

    public void setRightEnable(boolean booEnable) {
        // Passing false only disables the view, and its visibility is kept.
        if (booEnable) {
            mTvRight.setVisibility(View.VISIBLE);
        }
        mTvRight.setEnabled(booEnable);
    }

    public void setRightTxtColorList(int valId) {
        // valId must be a color state list resource, so the right text color can follow view
        // state, such as the disabled state set by setRightEnable(false).
        ColorStateList csl = getResources().getColorStateList(valId);
        mTvRight.setTextColor(csl);
    }

    /**
     * @param strTitle
     * @Description: 只有返回，左移至标题
     */
    @Deprecated
    public void setBackTxt(String strTitle) {
        // Delegates to setTitleTxt, so the text appears in the title view.
        setTitleTxt(strTitle);
    }

    /**
     * @param nPic
     * @Description: 仅仅修改背景设置
     */
    public void setBackImg(int nPic) {
        // Forces the left icon visible and sets its background rather than its image source.
        mIvLeft.setVisibility(View.VISIBLE);
        mIvLeft.setBackgroundResource(nPic);
    }

    public void hideRightButton() {
        mIvRight.setVisibility(View.GONE);
    }

    public void setRightTxtVisibility(boolean booVisble) {
        mTvRight.setVisibility(booVisble ? View.VISIBLE : View.GONE);
    }

    /**
     * Values passed to ButtonCallback, and the back text and the left icon both report LeftimgBtn.
     */
    public static enum ButtonType {
        LeftimgBtn, TitleBtn, RighttvBtn, RightimgBtn, AlRightimgBtn,
    }

    public interface ButtonCallback {
        public void OnClickResultCallback(ButtonType type, View view);
    }

    public void setButtonOnClickCallback(ButtonCallback buttonCallback) {
        // A later call replaces the earlier callback, and passing null stops dispatch.
        this.mButtonCallback = buttonCallback;
    }

    public void setRightIV2Background(int nPic) {
        // Sets the background, not the image source, of the first right icon, and 0 removes it.
        mIvRight.setBackgroundResource(nPic);
    }

    public void setRightIV2Enable(boolean isEnable) {
        mIvRight.setEnabled(isEnable);
    }

    public void setRightIV2Visible(boolean isVisible) {
        mIvRight.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setBackground(int i) {
        // Takes a resource id for the inner container and is separate from
        // View.setBackground(Drawable).
        this.mRlView.setBackgroundResource(i);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Colors the inflated container instead of this layout.
        mRlView.setBackgroundColor(backgroundColor);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * inflateView attaches it.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on view id, and a click is dropped when no callback is set.
            int viewId = v.getId();
            switch (viewId) {
                case R.id.tv_titlebar_back:
                case R.id.iv_titlebar_left:
                    if (mButtonCallback != null) {
                        mButtonCallback.OnClickResultCallback(
                                ButtonType.LeftimgBtn, v);
                    }
                    break;
                case R.id.iv_titlebar_right:
                    if (mButtonCallback != null) {
                        mButtonCallback.OnClickResultCallback(
                                ButtonType.RightimgBtn, v);
                    }

                    break;
                case R.id.iv_titlebar_alright:
                    if (mButtonCallback != null) {
                        mButtonCallback.OnClickResultCallback(
                                ButtonType.AlRightimgBtn, v);
                    }
                    break;
                case R.id.tv_titlebar_right:
                    if (mButtonCallback != null) {
                        mButtonCallback.OnClickResultCallback(
                                ButtonType.RighttvBtn, v);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

}
