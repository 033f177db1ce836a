/*
 * Data-binding mapper for a module that declares no bindable layouts. Its view-id map is empty, so
 * both getDataBinder overloads return null. collectDependencies hands lookup on to the base
 * adapters mapper from the data-binding library.
 */
package com.velledex.cachefront.vpn;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

	@Override
	public List collectDependencies() {
		ArrayList result = new ArrayList(1);
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		return result;
	}

	public static final SparseIntArray viewIdMap = new SparseIntArray(0);


	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
		// The map is empty, so get returns the default 0, the tag check is skipped, and the result
		// is null.
		final int localizedLayoutId = viewIdMap.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = view.getTag();
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			}
		}
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int
			layoutId) {
		// An empty or null array returns null before views[0] could be read out of bounds.
		if (views == null || views.length == 0) {
			return null;
		}
		final int localizedLayoutId = viewIdMap.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = views[0].getTag();
			if (tag == null) {
				throw new RuntimeException("view must have a tag");
			}
		}
		return null;
	}
	
}
