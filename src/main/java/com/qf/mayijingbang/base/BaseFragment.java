/*
 * Base fragment that runs lazyLoad once, as soon as its view exists and it is visible, whichever
 * of onViewCreated and setUserVisibleHint happens last. It also offers a loading dialog built in
 * onCreate, navigation with a transition animation and the same Gson parsing rules as
 * BaseActivity.
 */
package com.qf.mayijingbang.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qf.mayijingbang.common.SafeTypeAdapterFactory;
import com.qf.mayijingbang.view.CustomLoading;

import java.lang.reflect.Type;

public abstract class BaseFragment extends Fragment {

    public CustomLoading loadingDialog;
    protected Gson gson;

    private boolean viewCreated = false;
    /**
     * Never reset in this class, so one fragment instance loads at most once.
     */
    private boolean dataLoaded = false;

    public void jumpTo(Class<?> clazz) {
        Intent intent = null;
        if (clazz != null) {
            intent = new Intent(getActivity(), clazz);
        }
        if (clazz != null && intent != null) {
            startActivity(intent);
        }
        // getActivity is null once detached, so call this only while attached.
        getActivity().overridePendingTransition(2130771982, 2130771983);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new CustomLoading(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;

        // Load data once, as soon as the view exists and the fragment is visible
        if (!dataLoaded && getUserVisibleHint()) {
            dataLoaded = true;
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Example: a true hint before the view exists finds viewCreated false and defers to
        // onViewCreated; a view created while hidden waits for this call.
        if (isVisibleToUser && !dataLoaded && viewCreated) {
            dataLoaded = true;
            lazyLoad();
        }
    }

    public abstract void lazyLoad();

    /**
     * Type wins over clazz; empty input or both targets null throw.
     */
    protected <T> T parseJson(String jsonString, Type type, Class<T> clazz) throws Exception {
        if (TextUtils.isEmpty(jsonString)) {
            throw new Exception("jsonString is null");
        }
        gson = new GsonBuilder().registerTypeAdapterFactory(new SafeTypeAdapterFactory<T>()).create();
        if (type != null) {
            return gson.fromJson(jsonString, type);
        } else if (clazz != null) {
            return gson.fromJson(jsonString, clazz);
        } else {
            throw new Exception("modelClass is null");
        }
    }
}
