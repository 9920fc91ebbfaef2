/*
 * Backs an AdapterView with a fixed list of countries, each row showing a flag drawable, a
 * localized name and an area code, and reports a tapped row to one registered listener. The
 * constructor fills the list from the activity's string resources, so the activity must already be
 * able to resolve strings at that point. getView inflates or recycles a row, caches its three
 * child views in a holder stored as the row's tag, binds the country at that position and installs
 * a click listener that passes that Country to the listener, if one is set.
 */
package com.pelrinex.android.view.fax.select_fax_number;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.print.R;

import java.util.ArrayList;

public class CountryFlagAdapter extends BaseAdapter {

	/**
	 * Callback for a tapped row; it receives the Country object at the tapped position.
	 */
	public interface OnCountrySelectedListener {
		public abstract void onCountrySelected(Country country);
	}

	/**
	 * Used both to resolve strings while loading countries and to get the LayoutInflater for new
	 * rows.
	 */
	private Activity activity;
	/**
	 * Filled once from the constructor and never replaced afterwards, so a position always refers
	 * to the same country for getItem, getItemId and clicks.
	 */
	private ArrayList<Country> countries;
	/**
	 * Optional; while it is null, taps on rows are ignored by onCountryClicked.
	 */
	private OnCountrySelectedListener listener;

	public CountryFlagAdapter(Activity activity) {
		this.activity = activity;
		// Must run before any adapter query, since getCount reads countries directly and would
		// fail on a null list.
		loadCountries();
	}

	/**
	 * Replaces any earlier listener; passing null turns click reporting off.
	 */
	public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
		this.listener = listener;
	}

	/**Adds all necessary information for the countries to be populated.*/
	private ArrayList<Country> loadCountries() {
		// The order of the adds below is the display order: position 0 is the first entry and
		// position 14 the last of the fifteen.
		countries = new ArrayList<>();
		countries.add(new Country(R.drawable.united_states_flag, activity.getString(R.string.usa), activity.getString(R.string.usa_area_code)));
		countries.add(new Country(R.drawable.canada_flag,        activity.getString(R.string.canada), activity.getString(R.string.canada_area_code)));
		countries.add(new Country(R.drawable.united_kingdom_flag,activity.getString(R.string.uk), activity.getString(R.string.uk_area_code)));
		countries.add(new Country(R.drawable.japan_flag,         activity.getString(R.string.japan), activity.getString(R.string.japan_area_code)));
		countries.add(new Country(R.drawable.france_flag,        activity.getString(R.string.france), activity.getString(R.string.france_area_code)));
		countries.add(new Country(R.drawable.germany_flag,       activity.getString(R.string.germany), activity.getString(R.string.germany_area_code)));
		countries.add(new Country(R.drawable.argentina_flag,     activity.getString(R.string.argentina), activity.getString(R.string.argentina_area_code)));
		countries.add(new Country(R.drawable.brazil_flag,        activity.getString(R.string.brazil), activity.getString(R.string.brazil_area_code)));
		countries.add(new Country(R.drawable.israel_flag,        activity.getString(R.string.israel), activity.getString(R.string.israel_area_code)));
		countries.add(new Country(R.drawable.india_flag,         activity.getString(R.string.india), activity.getString(R.string.india_area_code)));
		countries.add(new Country(R.drawable.portugal_flag,      activity.getString(R.string.portugal), activity.getString(R.string.portugal_area_code)));
		countries.add(new Country(R.drawable.italy_flag,         activity.getString(R.string.italy), activity.getString(R.string.italy_area_code)));
		countries.add(new Country(R.drawable.hong_kong_flag,     activity.getString(R.string.hong_kong), activity.getString(R.string.hong_kong_area_code)));
		countries.add(new Country(R.drawable.puerto_rico_flag,   activity.getString(R.string.puerto_rico), activity.getString(R.string.puerto_rico_area_code)));
		countries.add(new Country(R.drawable.australia_flag,     activity.getString(R.string.australia), activity.getString(R.string.australia_area_code)));
		return countries;
	}

	/** Nested class representing a country: a lightweight holder for the information that will then be consumed by the UI.*/
	public static class Country {
		/**
		 * Drawable resource id; it also serves as the row id returned by getItemId.
		 */
		private int flagResId;
		private String name;
		private String areaCode;

		public Country(int flagResId, String name, String areaCode) {
			this.flagResId = flagResId;
			this.name = name;
			this.areaCode = areaCode;
		}

		public int getFlagResId() {
			return flagResId;
		}

		public String getName() {
			return name;
		}

		public String getAreaCode() {
			return areaCode;
		}
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1, as
	 * ArrayList.get does.
	 */
	public Country getCountry(int position) {
		return countries.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getCountry(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the flag drawable id, so ids stay distinct only while no two countries
		// share a flag resource.
		return getCountry(position).getFlagResId();
	}
        /**
         * Caches the three child views of a row so a recycled row skips the findViewById lookups.
         */
        private static class CountryViewHolder {
                public ImageView flagIcon;
                public TextView nameText;
                public TextView areaCodeText;

                private CountryViewHolder(View view) {
                        flagIcon =  (ImageView) view.findViewById(R.id.countryFlagIcon);
                        nameText = (TextView) view.findViewById(R.id.countryNameText);
                        areaCodeText = (TextView) view.findViewById(R.id.countryAreaCode);
                }

        }

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;

		CountryViewHolder holder = null;
		if (view == null) {
			// A null convertView means there is no row to recycle, so a new row is inflated and
			// its holder attached as the tag; the else branch relies on every recycled row
			// carrying that tag.
			view = activity.getLayoutInflater().inflate(R.layout.flag_list_item, null, false);
			holder = new CountryViewHolder(view);
                        view.setTag(holder);
		}else {
                        holder = (CountryViewHolder) view.getTag();
                }
               
		// All three fields are set on every call, because a recycled row still shows the country
		// it was last bound to.
		holder.flagIcon.setImageResource(getCountry(position).getFlagResId());
		holder.nameText.setText(getCountry(position).getName());
		holder.areaCodeText.setText(getCountry(position).getAreaCode());

		// The click listener is replaced on every bind, so a recycled row reports the position it
		// now shows rather than the one it was created for.
		view.setOnClickListener(v -> onCountryClicked(position, v));

		return view;
	}

        private void onCountryClicked(final int position, final View view) {
		// The null check lets the adapter run with no listener registered; the tap then does
		// nothing.
		if (null != listener)
			listener.onCountrySelected(getCountry(position));
	}

}
