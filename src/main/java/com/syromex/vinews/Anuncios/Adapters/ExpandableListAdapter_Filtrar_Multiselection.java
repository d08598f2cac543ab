/*
 * Drives an expandable filter list. groups holds the header titles and children holds the Value
 * options of each group; both are static and parallel by group index. Headers use row_list_group
 * and child rows use row_filtrar_multiselection, each kind with its own holder type. A child's
 * checkbox only mirrors Value.isSelected, so selection changes are made on the Value objects and
 * the list is redrawn afterwards.
 */
package com.syromex.vinews.Anuncios.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syromex.vinews.Anuncios.Objects.Value;
import com.syromex.vinews.R;

import java.util.ArrayList;

public class ExpandableListAdapter_Filtrar_Multiselection extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	/**
	 * children.get(i) must exist for every group index i, since getChildrenCount and getChildView
	 * read it without a bounds check.
	 */
	public static ArrayList<ArrayList<Value>> children = new ArrayList<ArrayList<Value>>();
	public static ArrayList<String> groups = new ArrayList<String>();

	static class ViewHolder {
		TextView texto;
		CheckBox checkbox;
	}
	
	static class ViewHolderGroup {
		TextView title;
	}

	public ExpandableListAdapter_Filtrar_Multiselection(Activity parentActivity) {
		mInflater = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, so a child's id is only unique within its group; e.g. the first child
		// of every group has id 0.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_filtrar_multiselection, null);
			holder = new ViewHolder();
			holder.texto = (TextView) convertView.findViewById(R.id.row_filtrar_multiselection_text);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.row_filtrar_multiselection_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Value value = children.get(groupPosition).get(childPosition);
		holder.texto.setText(value.getLabel());
		holder.checkbox.setChecked(value.isSelected());

		return convertView;
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolderGroup holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_list_group, null);
			holder = new ViewHolderGroup();
			holder.title = (TextView) convertView.findViewById(R.id.row_list_group_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderGroup) convertView.getTag();
		}

		holder.title.setText(groups.get(groupPosition));

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row is selectable, which lets the list report child clicks.
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

}
