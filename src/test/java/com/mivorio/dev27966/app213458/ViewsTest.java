/*
 * Checks three view-side pieces. Glide's singleton must use the decode format set by the module
 * named in the manifest. AspectRatioImageView must size one side from the other using its
 * drawable's 4:1 intrinsic size. DetachingRecyclerView must clear its adapter when it leaves the
 * window.
 */
package com.mivorio.dev27966.app213458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is private on Glide, so it is read by reflection.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    private static AspectRatioImageView imageView(Activity activity, String fitMode) {
        // The attribute set holds only fitMode, so every other attribute of the view keeps its
        // default.
        return imageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode));
    }

    private static AspectRatioImageView imageView(Activity activity, AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // The drawable's intrinsic size of 400 by 100 gives the 4:1 ratio that every case below
        // relies on.
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView widthDriven = imageView(activity, "width");
        // With the width fixed at 200, the height is 200 * 100 / 400 = 50.
        widthDriven.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, widthDriven.getMeasuredWidth());
        assertEquals(50, widthDriven.getMeasuredHeight());

        AspectRatioImageView heightDriven = imageView(activity, "height");
        // With the height fixed at 30, the width is 30 * 400 / 100 = 120.
        heightDriven.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        assertEquals(120, heightDriven.getMeasuredWidth());
        assertEquals(30, heightDriven.getMeasuredHeight());

        // A capping ancestor id that no ancestor in the window carries leaves the size uncapped.
        AspectRatioImageView uncapped = imageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width").addAttribute(R.attr.parentViewId, "@id/seek_bar")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // Set as content so the view is attached and has ancestors to search for parentViewId.
        // None of them carries seek_bar, so the 0.5 ratio is not applied and the height stays 50.
        activity.setContentView(uncapped);
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(50, uncapped.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A three-item adapter with blank views is enough for the list to hold an adapter.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Adding the list to the attached root attaches it to the window, and removing it detaches
        // it, which is when the adapter is dropped.
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
