package com.v1.v1golf2.library;

public class DrillsFragment extends BaseListFragment {
}
