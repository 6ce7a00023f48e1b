/*
 * Maps layout resource ids and view tags to the data binding classes for eight layouts. A layout
 * id first goes through a table to a local index from 1 to 8; the view's tag must then equal that
 * layout's "layout/<name>_0" string before the matching binding is built on the view. Tags map
 * back to layout ids through a second table, and binding variable ids map to names through a
 * third. Lookups for layouts not in these tables give null or 0 rather than failing.
 */
package com.melrinia.cashdesk.mobile;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.LayoutIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import databinding.FragmentNotificationViewBinding;
import databinding.GoodsReportsBinding;
import databinding.InflateKktInfoAtolBinding;
import databinding.InflateKktInfoMsposBinding;
import databinding.InflateKktInfoSrraBinding;
import databinding.InflateNotificationViewBinding;
import databinding.InflateNotificationsListBinding;
import databinding.ItemPushBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  // maps layout resource ids to local binding indexes 1..8
  private static final SparseIntArray layoutIdMap = new SparseIntArray(8);

  static {
    // Local indexes 1 to 8 must match the case labels in getDataBinder; a layout added here
    // without a case returns null.
    layoutIdMap.put(LayoutIds.activity_goods_reports, 1);
    layoutIdMap.put(LayoutIds.fragment_notification_view, 2);
    layoutIdMap.put(LayoutIds.inflate_kkt_info_atol, 3);
    layoutIdMap.put(LayoutIds.inflate_kkt_info_mspos, 4);
    layoutIdMap.put(LayoutIds.inflate_kkt_info_srra, 5);
    layoutIdMap.put(LayoutIds.inflate_notification_view, 6);
    layoutIdMap.put(LayoutIds.inflate_notifications_list, 7);
    layoutIdMap.put(LayoutIds.item_push, 8);
  }

  /**
   * Returns one extra mapper for the library's base adapters, so lookups this class can't answer
   * can be tried there.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * SparseArray.get gives null for an id not in the table, so only 0 and 1 resolve to names.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * SparseIntArray.get returns 0 for a missing key, so a layout not in the table skips the block
   * and returns null. For a known layout, a null tag throws RuntimeException and any other tag
   * than the exact "_0" string throws IllegalArgumentException naming the received tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if("layout/activity_goods_reports_0".equals(tag)) {
            return new GoodsReportsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_goods_reports is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/fragment_notification_view_0".equals(tag)) {
            return new FragmentNotificationViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_notification_view is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/inflate_kkt_info_atol_0".equals(tag)) {
            return new InflateKktInfoAtolBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for inflate_kkt_info_atol is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/inflate_kkt_info_mspos_0".equals(tag)) {
            return new InflateKktInfoMsposBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for inflate_kkt_info_mspos is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/inflate_kkt_info_srra_0".equals(tag)) {
            return new InflateKktInfoSrraBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for inflate_kkt_info_srra is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/inflate_notification_view_0".equals(tag)) {
            return new InflateNotificationViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for inflate_notification_view is invalid. Received: " + tag);
        }
        case  7: {
          if("layout/inflate_notifications_list_0".equals(tag)) {
            return new InflateNotificationsListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for inflate_notifications_list is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/item_push_0".equals(tag)) {
            return new ItemPushBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_push is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a view tag to its layout id; a null tag or one not in the table gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Null or empty arrays return null; otherwise only the first view's tag is checked, a null tag
   * throws, and with no case labels in the switch every mapped layout falls through to null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Binding variable names by id: 0 is "_all" and 1 is "kktInfo".
   */
  private abstract static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "kktInfo");
    }
  }

  /**
   * Eight tag strings mapped to their layout ids; each key matches the tag compared in
   * getDataBinder.
   */
  private abstract static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_goods_reports_0", LayoutIds.activity_goods_reports);
      sKeys.put("layout/fragment_notification_view_0", LayoutIds.fragment_notification_view);
      sKeys.put("layout/inflate_kkt_info_atol_0", LayoutIds.inflate_kkt_info_atol);
      sKeys.put("layout/inflate_kkt_info_mspos_0", LayoutIds.inflate_kkt_info_mspos);
      sKeys.put("layout/inflate_kkt_info_srra_0", LayoutIds.inflate_kkt_info_srra);
      sKeys.put("layout/inflate_notification_view_0", LayoutIds.inflate_notification_view);
      sKeys.put("layout/inflate_notifications_list_0", LayoutIds.inflate_notifications_list);
      sKeys.put("layout/item_push_0", LayoutIds.item_push);
    }
  }
}
