package com.obdator.security.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lists sites (title, address, icon); its filter keeps the sites whose title or address holds the typed text. */
public class AdapterSite extends ArrayAdapter<Site>
{
	private final int m_resource;
	private final List<Site> m_displayList;
	private final List<Site> m_masterList;
	private Filter m_filter;

	public AdapterSite(Context context, int resource, List<Site> displayList, List<Site> masterList)
	{
		super(context, resource, displayList);
		m_resource = resource;
		m_displayList = displayList;
		m_masterList = masterList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(getContext()).inflate(m_resource, parent, false);
		}
		Site site = getItem(position);
		((TextView) view.findViewById(R.id.text_site_title)).setText(site.getTitle());
		((TextView) view.findViewById(R.id.text_site_url)).setText(site.getUrl());
		ImageView icon = (ImageView) view.findViewById(R.id.image_site_favicon);
		if (site.getFavicon() != null)
			icon.setImageBitmap(site.getFavicon());
		else
			icon.setImageResource(R.drawable.favicon_blank);
		return view;
	}

	@Override
	public Filter getFilter()
	{
		if (m_filter == null)
		{
			m_filter = new SiteFilter();
		}
		return m_filter;
	}

	private class SiteFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			ArrayList<Site> found = new ArrayList<Site>();
			String text = (constraint == null) ? "" : constraint.toString().toLowerCase(Locale.ROOT);
			for (Site site : new ArrayList<Site>(m_masterList))
			{
				String title = (site.getTitle() == null) ? "" : site.getTitle().toLowerCase(Locale.ROOT);
				if (text.length() == 0 || title.contains(text) || site.getUrl().toLowerCase(Locale.ROOT).contains(text))
				{
					found.add(site);
				}
			}
			FilterResults results = new FilterResults();
			results.values = found;
			results.count = found.size();
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			m_displayList.clear();
			m_displayList.addAll((List<Site>) results.values);
			notifyDataSetChanged();
		}
	}
}
