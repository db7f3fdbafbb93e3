/*
 * Base fragment with one host-set listener that subclasses can use to report an operation as an id
 * plus a string parameter.
 */
package com.rh.childcam.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    /**
     * Null until setFragOperateListener is called, so subclasses must check it before calling
     * onOperate; a later call replaces the earlier listener.
     */
    protected FragOperateListener mFragOperateListener;

    public interface FragOperateListener {
        public void onOperate(BaseFragmentOperateBean item);

    }

    public void setFragOperateListener(FragOperateListener listener) {
        this.mFragOperateListener = listener;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing fragment, for example
     * fragment.new BaseFragmentOperateBean().
     */
    public class BaseFragmentOperateBean {
        public int id;
        public String param;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    };
}
