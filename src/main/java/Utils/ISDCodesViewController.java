/*
 * Shows a tap-to-pick list of countries and, when one is tapped, writes that country's
 * international dialling prefix into a given TextView. The prefixes come from a table built in
 * code: setISDListView splits it into two parallel lists, one of names for the ListView's adapter
 * and one of prefixes for the click listener. The two stay matched only because they are filled in
 * the same loop in the same order, so a row's position is also its index into the prefixes. The
 * list starts hidden and hides itself again after a pick, so the caller must make it visible when
 * the user should choose.
 */
package Utils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ISDCodesViewController 
{	
	/**
	 * Context for the ArrayAdapter built in setISDListView; it is only read there, so the
	 * constructor must run with a live Activity before that method is called.
	 */
	private Activity activity = null;
	public ISDCodesViewController(Activity activity)
	{
		this.activity = activity;		
	}

	/**
	 * Each call rebuilds the table, installs a new adapter and a new click listener, and replaces
	 * whatever the ListView had before. textViewResourceId is the row layout handed straight to
	 * ArrayAdapter, which means its root view must be a TextView for the single-resource
	 * ArrayAdapter constructor to bind each name. The two views are captured by the listener, so
	 * they must outlive this call for as long as the list can be tapped.
	 */
	public void setISDListView(final TextView isdTextViewToUpdate, final ListView countryNamesList, int textViewResourceId)
	{
		// A fresh list is built on every call; nothing is cached between calls.
		List<BasicNameValuePair> allCodes = getAllCodes();
		// Holds only the display labels; it goes to the adapter and is not referenced again here.
		List<String> countries = new ArrayList<String>();
		// Final so the anonymous listener can capture it; entry i is the prefix for row i of the
		// adapter, and that index link is the rule every later step relies on.
		final List<String> codes = new ArrayList<String>();
		
		// Order and duplicates pass through unchanged, so a name listed twice gives two rows. For
		// example the three Dominican Republic entries become three rows with identical labels
		// that differ only in position, mapping to "+1809", "+1829" and "+1849".
		for(BasicNameValuePair nvp : allCodes)
		{
			countries.add(nvp.getName());			
			codes.add(nvp.getValue());
		}
		// The adapter shows the strings in list order with no sorting or filtering; adding either
		// would break the position-to-prefix link used by the listener.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, textViewResourceId, countries);		
		// Replaces any earlier adapter, so calling this method again does not add rows on top of
		// the old ones.
		countryNamesList.setAdapter(arrayAdapter);
		
		// Looks up the prefix by row position alone rather than by the tapped label, which is why
		// duplicate names with different prefixes still resolve correctly.
		countryNamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						// Trace: tapping the third row gives position 2, the row labelled
						// "Afghanistan", and codes.get(2) is "+93", which replaces the TextView's
						// text. The text is overwritten, not appended to.
						isdTextViewToUpdate.setText(codes.get(position));
						// Hides the list once a choice is made, so every pick closes it and the
						// caller has to show it again for another choice.
						countryNamesList.setVisibility(View.GONE);
					}
				});
		// Starts hidden: setting up the list never shows it, so nothing appears until the caller
		// sets it visible.
		countryNamesList.setVisibility(View.GONE);
	}
	
	/**
	 * Returns a new mutable list of name/prefix pairs, where the name is the label shown to the
	 * user and the value is the prefix text, with its leading plus, that is written to the
	 * TextView as is. Entries run in alphabetical order by name. Neither names nor prefixes are
	 * unique, and the list order is exactly the order the user sees.
	 */
	private List<BasicNameValuePair> getAllCodes()
	{
		List<BasicNameValuePair> isdCodes = new ArrayList<BasicNameValuePair>();
		// Abkhazia has two entries with different prefixes, so it shows as two rows with the same
		// label.
		isdCodes.add(new BasicNameValuePair("Abkhazia", "+7840"));
		isdCodes.add(new BasicNameValuePair("Abkhazia", "+7940"));
		isdCodes.add(new BasicNameValuePair("Afghanistan", "+93"));
		isdCodes.add(new BasicNameValuePair("Albania", "+355"));
		isdCodes.add(new BasicNameValuePair("Algeria", "+213"));
		isdCodes.add(new BasicNameValuePair("American Samoa", "+1684"));
		isdCodes.add(new BasicNameValuePair("Andorra", "+376"));
		isdCodes.add(new BasicNameValuePair("Angola", "+244"));
		isdCodes.add(new BasicNameValuePair("Anguilla", "+1264"));
		isdCodes.add(new BasicNameValuePair("Antigua and Barbuda", "+1268"));
		isdCodes.add(new BasicNameValuePair("Argentina", "+54"));
		isdCodes.add(new BasicNameValuePair("Armenia", "+374"));
		isdCodes.add(new BasicNameValuePair("Aruba", "+297"));
		isdCodes.add(new BasicNameValuePair("Ascension", "+247"));
		isdCodes.add(new BasicNameValuePair("Australia", "+61"));
		isdCodes.add(new BasicNameValuePair("Australian External Territories", "+672"));
		isdCodes.add(new BasicNameValuePair("Austria", "+43"));
		isdCodes.add(new BasicNameValuePair("Azerbaijan", "+994"));
		isdCodes.add(new BasicNameValuePair("Bahamas", "+1242"));
		isdCodes.add(new BasicNameValuePair("Bahrain", "+973"));
		isdCodes.add(new BasicNameValuePair("Bangladesh", "+880"));
		isdCodes.add(new BasicNameValuePair("Barbados", "+1246"));
		isdCodes.add(new BasicNameValuePair("Barbuda", "+1268"));
		isdCodes.add(new BasicNameValuePair("Belarus", "+375"));
		isdCodes.add(new BasicNameValuePair("Belgium", "+32"));
		isdCodes.add(new BasicNameValuePair("Belize", "+501"));
		isdCodes.add(new BasicNameValuePair("Benin", "+229"));
		isdCodes.add(new BasicNameValuePair("Bermuda", "+1441"));
		isdCodes.add(new BasicNameValuePair("Bhutan", "+975"));
		isdCodes.add(new BasicNameValuePair("Bolivia", "+591"));
		isdCodes.add(new BasicNameValuePair("Bosnia and Herzegovina", "+387"));
		isdCodes.add(new BasicNameValuePair("Botswana", "+267"));
		isdCodes.add(new BasicNameValuePair("Brazil", "+55"));
		isdCodes.add(new BasicNameValuePair("British Indian Ocean Territory", "+246"));
		isdCodes.add(new BasicNameValuePair("British Virgin Islands", "+1284"));
		isdCodes.add(new BasicNameValuePair("Brunei", "+673"));
		isdCodes.add(new BasicNameValuePair("Bulgaria", "+359"));
		isdCodes.add(new BasicNameValuePair("Burkina Faso", "+226"));
		isdCodes.add(new BasicNameValuePair("Burundi", "+257"));
		isdCodes.add(new BasicNameValuePair("Cambodia", "+855"));
		isdCodes.add(new BasicNameValuePair("Cameroon", "+237"));
		// Canada and United States both map to "+1", so picking either writes the same text.
		isdCodes.add(new BasicNameValuePair("Canada", "+1"));
		isdCodes.add(new BasicNameValuePair("Cape Verde", "+238"));
		isdCodes.add(new BasicNameValuePair("Cayman Islands", "+345"));
		isdCodes.add(new BasicNameValuePair("Central African Republic", "+236"));
		isdCodes.add(new BasicNameValuePair("Chad", "+235"));
		isdCodes.add(new BasicNameValuePair("Chile", "+56"));
		isdCodes.add(new BasicNameValuePair("China", "+86"));
		// Christmas Island and Cocos-Keeling Islands share "+61" with Australia.
		isdCodes.add(new BasicNameValuePair("Christmas Island", "+61"));
		isdCodes.add(new BasicNameValuePair("Cocos-Keeling Islands", "+61"));
		isdCodes.add(new BasicNameValuePair("Colombia", "+57"));
		isdCodes.add(new BasicNameValuePair("Comoros", "+269"));
		isdCodes.add(new BasicNameValuePair("Congo", "+242"));
		isdCodes.add(new BasicNameValuePair("Congo, Dem. Rep. of (Zaire)", "+243"));
		isdCodes.add(new BasicNameValuePair("Cook Islands", "+682"));
		isdCodes.add(new BasicNameValuePair("Costa Rica", "+506"));
		isdCodes.add(new BasicNameValuePair("Croatia", "+385"));
		isdCodes.add(new BasicNameValuePair("Cuba", "+53"));
		// Curacao and Netherlands Antilles share "+599".
		isdCodes.add(new BasicNameValuePair("Curacao", "+599"));
		isdCodes.add(new BasicNameValuePair("Cyprus", "+357"));
		isdCodes.add(new BasicNameValuePair("Czech Republic", "+420"));
		isdCodes.add(new BasicNameValuePair("Denmark", "+45"));
		isdCodes.add(new BasicNameValuePair("Diego Garcia", "+246"));
		isdCodes.add(new BasicNameValuePair("Djibouti", "+253"));
		isdCodes.add(new BasicNameValuePair("Dominica", "+1767"));
		// Three entries with one name but different prefixes; only the row position tells them
		// apart.
		isdCodes.add(new BasicNameValuePair("Dominican Republic", "+1809"));
		isdCodes.add(new BasicNameValuePair("Dominican Republic", "+1829"));
		isdCodes.add(new BasicNameValuePair("Dominican Republic", "+1849"));
		isdCodes.add(new BasicNameValuePair("East Timor", "+670"));
		isdCodes.add(new BasicNameValuePair("Easter Island", "+56"));
		isdCodes.add(new BasicNameValuePair("Ecuador", "+593"));
		isdCodes.add(new BasicNameValuePair("Egypt", "+20"));
		isdCodes.add(new BasicNameValuePair("El Salvador", "+503"));
		isdCodes.add(new BasicNameValuePair("Equatorial Guinea", "+240"));
		isdCodes.add(new BasicNameValuePair("Eritrea", "+291"));
		isdCodes.add(new BasicNameValuePair("Estonia", "+372"));
		isdCodes.add(new BasicNameValuePair("Ethiopia", "+251"));
		isdCodes.add(new BasicNameValuePair("Falkland Islands", "+500"));
		isdCodes.add(new BasicNameValuePair("Faroe Islands", "+298"));
		isdCodes.add(new BasicNameValuePair("Fiji", "+679"));
		isdCodes.add(new BasicNameValuePair("Finland", "+358"));
		isdCodes.add(new BasicNameValuePair("France", "+33"));
		isdCodes.add(new BasicNameValuePair("French Antilles", "+596"));
		isdCodes.add(new BasicNameValuePair("French Guiana", "+594"));
		isdCodes.add(new BasicNameValuePair("French Polynesia", "+689"));
		isdCodes.add(new BasicNameValuePair("Gabon", "+241"));
		isdCodes.add(new BasicNameValuePair("Gambia", "+220"));
		isdCodes.add(new BasicNameValuePair("Georgia", "+995"));
		isdCodes.add(new BasicNameValuePair("Germany", "+49"));
		// Same name and same prefix as the entry above, so the list shows two identical rows and
		// either one writes "+49".
		isdCodes.add(new BasicNameValuePair("Germany", "+49"));
		isdCodes.add(new BasicNameValuePair("Ghana", "+233"));
		isdCodes.add(new BasicNameValuePair("Gibraltar", "+350"));
		isdCodes.add(new BasicNameValuePair("Greece", "+30"));
		isdCodes.add(new BasicNameValuePair("Greenland", "+299"));
		isdCodes.add(new BasicNameValuePair("Grenada", "+1473"));
		isdCodes.add(new BasicNameValuePair("Guadeloupe", "+590"));
		isdCodes.add(new BasicNameValuePair("Guam", "+1671"));
		isdCodes.add(new BasicNameValuePair("Guatemala", "+502"));
		isdCodes.add(new BasicNameValuePair("Guinea", "+224"));
		isdCodes.add(new BasicNameValuePair("Guinea-Bissau", "+245"));
		isdCodes.add(new BasicNameValuePair("Guyana", "+592"));
		isdCodes.add(new BasicNameValuePair("Haiti", "+509"));
		isdCodes.add(new BasicNameValuePair("Honduras", "+504"));
		isdCodes.add(new BasicNameValuePair("Hong Kong SAR China", "+852"));
		isdCodes.add(new BasicNameValuePair("Hungary", "+36"));
		isdCodes.add(new BasicNameValuePair("Iceland", "+354"));
		isdCodes.add(new BasicNameValuePair("India", "+91"));
		isdCodes.add(new BasicNameValuePair("Indonesia", "+62"));
		isdCodes.add(new BasicNameValuePair("Iran", "+98"));
		isdCodes.add(new BasicNameValuePair("Iraq", "+964"));
		isdCodes.add(new BasicNameValuePair("Ireland", "+353"));
		isdCodes.add(new BasicNameValuePair("Israel", "+972"));
		isdCodes.add(new BasicNameValuePair("Italy", "+39"));
		isdCodes.add(new BasicNameValuePair("Ivory Coast", "+225"));
		isdCodes.add(new BasicNameValuePair("Jamaica", "+1876"));
		isdCodes.add(new BasicNameValuePair("Japan", "+81"));
		isdCodes.add(new BasicNameValuePair("Jordan", "+962"));
		// Kazakhstan's "+77" starts with Russia's "+7"; prefix lengths range from "+1" to
		// five-character values such as "+1684", so nothing here assumes a fixed length.
		isdCodes.add(new BasicNameValuePair("Kazakhstan", "+77"));
		isdCodes.add(new BasicNameValuePair("Kenya", "+254"));
		isdCodes.add(new BasicNameValuePair("Kiribati", "+686"));
		isdCodes.add(new BasicNameValuePair("Kuwait", "+965"));
		isdCodes.add(new BasicNameValuePair("Kyrgyzstan", "+996"));
		isdCodes.add(new BasicNameValuePair("Laos", "+856"));
		isdCodes.add(new BasicNameValuePair("Latvia", "+371"));
		isdCodes.add(new BasicNameValuePair("Lebanon", "+961"));
		isdCodes.add(new BasicNameValuePair("Lesotho", "+266"));
		isdCodes.add(new BasicNameValuePair("Liberia", "+231"));
		isdCodes.add(new BasicNameValuePair("Libya", "+218"));
		isdCodes.add(new BasicNameValuePair("Liechtenstein", "+423"));
		isdCodes.add(new BasicNameValuePair("Lithuania", "+370"));
		isdCodes.add(new BasicNameValuePair("Luxembourg", "+352"));
		isdCodes.add(new BasicNameValuePair("Macau SAR China", "+853"));
		isdCodes.add(new BasicNameValuePair("Macedonia", "+389"));
		isdCodes.add(new BasicNameValuePair("Madagascar", "+261"));
		isdCodes.add(new BasicNameValuePair("Malawi", "+265"));
		isdCodes.add(new BasicNameValuePair("Malaysia", "+60"));
		isdCodes.add(new BasicNameValuePair("Maldives", "+960"));
		isdCodes.add(new BasicNameValuePair("Mali", "+223"));
		isdCodes.add(new BasicNameValuePair("Malta", "+356"));
		isdCodes.add(new BasicNameValuePair("Marshall Islands", "+692"));
		// Martinique shares "+596" with French Antilles, and Reunion below shares "+262" with
		// Mayotte.
		isdCodes.add(new BasicNameValuePair("Martinique", "+596"));
		isdCodes.add(new BasicNameValuePair("Mauritania", "+222"));
		isdCodes.add(new BasicNameValuePair("Mauritius", "+230"));
		isdCodes.add(new BasicNameValuePair("Mayotte", "+262"));
		isdCodes.add(new BasicNameValuePair("Mexico", "+52"));
		isdCodes.add(new BasicNameValuePair("Micronesia", "+691"));
		// Repeats the entry above exactly, giving a second identical Micronesia row.
		isdCodes.add(new BasicNameValuePair("Micronesia", "+691"));
		// Midway Island and Wake Island both map to "+1808".
		isdCodes.add(new BasicNameValuePair("Midway Island", "+1808"));
		isdCodes.add(new BasicNameValuePair("Moldova", "+373"));
		isdCodes.add(new BasicNameValuePair("Monaco", "+377"));
		isdCodes.add(new BasicNameValuePair("Mongolia", "+976"));
		isdCodes.add(new BasicNameValuePair("Montenegro", "+382"));
		isdCodes.add(new BasicNameValuePair("Montserrat", "+1664"));
		isdCodes.add(new BasicNameValuePair("Morocco", "+212"));
		isdCodes.add(new BasicNameValuePair("Myanmar", "+95"));
		isdCodes.add(new BasicNameValuePair("Namibia", "+264"));
		isdCodes.add(new BasicNameValuePair("Nauru", "+674"));
		isdCodes.add(new BasicNameValuePair("Nepal", "+977"));
		isdCodes.add(new BasicNameValuePair("Netherlands", "+31"));
		isdCodes.add(new BasicNameValuePair("Netherlands Antilles", "+599"));
		isdCodes.add(new BasicNameValuePair("Nevis", "+1869"));
		isdCodes.add(new BasicNameValuePair("New Caledonia", "+687"));
		isdCodes.add(new BasicNameValuePair("New Zealand", "+64"));
		isdCodes.add(new BasicNameValuePair("Nicaragua", "+505"));
		isdCodes.add(new BasicNameValuePair("Niger", "+227"));
		isdCodes.add(new BasicNameValuePair("Nigeria", "+234"));
		isdCodes.add(new BasicNameValuePair("Niue", "+683"));
		isdCodes.add(new BasicNameValuePair("Norfolk Island", "+672"));
		isdCodes.add(new BasicNameValuePair("North Korea", "+850"));
		isdCodes.add(new BasicNameValuePair("Northern Mariana Islands", "+1670"));
		isdCodes.add(new BasicNameValuePair("Norway", "+47"));
		isdCodes.add(new BasicNameValuePair("Oman", "+968"));
		isdCodes.add(new BasicNameValuePair("Pakistan", "+92"));
		// Repeats the entry above exactly, giving a second identical Pakistan row.
		isdCodes.add(new BasicNameValuePair("Pakistan", "+92"));
		isdCodes.add(new BasicNameValuePair("Palau", "+680"));
		isdCodes.add(new BasicNameValuePair("Palestinian Territory", "+970"));
		isdCodes.add(new BasicNameValuePair("Panama", "+507"));
		isdCodes.add(new BasicNameValuePair("Papua New Guinea", "+675"));
		isdCodes.add(new BasicNameValuePair("Paraguay", "+595"));
		isdCodes.add(new BasicNameValuePair("Peru", "+51"));
		isdCodes.add(new BasicNameValuePair("Philippines", "+63"));
		isdCodes.add(new BasicNameValuePair("Poland", "+48"));
		isdCodes.add(new BasicNameValuePair("Portugal", "+351"));
		isdCodes.add(new BasicNameValuePair("Puerto Rico", "+1787"));
		// Puerto Rico has two entries with different prefixes, shown as two rows with the same
		// label.
		isdCodes.add(new BasicNameValuePair("Puerto Rico", "+1939"));
		isdCodes.add(new BasicNameValuePair("Qatar", "+974"));
		isdCodes.add(new BasicNameValuePair("Reunion", "+262"));
		isdCodes.add(new BasicNameValuePair("Romania", "+40"));
		isdCodes.add(new BasicNameValuePair("Russia", "+7"));
		isdCodes.add(new BasicNameValuePair("Rwanda", "+250"));
		isdCodes.add(new BasicNameValuePair("Samoa", "+685"));
		isdCodes.add(new BasicNameValuePair("San Marino", "+378"));
		isdCodes.add(new BasicNameValuePair("Saudi Arabia", "+966"));
		isdCodes.add(new BasicNameValuePair("Senegal", "+221"));
		isdCodes.add(new BasicNameValuePair("Serbia", "+381"));
		isdCodes.add(new BasicNameValuePair("Seychelles", "+248"));
		isdCodes.add(new BasicNameValuePair("Sierra Leone", "+232"));
		isdCodes.add(new BasicNameValuePair("Singapore", "+65"));
		isdCodes.add(new BasicNameValuePair("Slovakia", "+421"));
		isdCodes.add(new BasicNameValuePair("Slovenia", "+386"));
		isdCodes.add(new BasicNameValuePair("Solomon Islands", "+677"));
		isdCodes.add(new BasicNameValuePair("South Africa", "+27"));
		// Shares "+500" with Falkland Islands.
		isdCodes.add(new BasicNameValuePair("South Georgia and the South Sandwich Islands", "+500"));
		isdCodes.add(new BasicNameValuePair("South Korea", "+82"));
		isdCodes.add(new BasicNameValuePair("Spain", "+34"));
		isdCodes.add(new BasicNameValuePair("Sri Lanka", "+94"));
		isdCodes.add(new BasicNameValuePair("Sudan", "+249"));
		isdCodes.add(new BasicNameValuePair("Suriname", "+597"));
		isdCodes.add(new BasicNameValuePair("Swaziland", "+268"));
		isdCodes.add(new BasicNameValuePair("Sweden", "+46"));
		isdCodes.add(new BasicNameValuePair("Switzerland", "+41"));
		isdCodes.add(new BasicNameValuePair("Syria", "+963"));
		isdCodes.add(new BasicNameValuePair("Taiwan", "+886"));
		isdCodes.add(new BasicNameValuePair("Tajikistan", "+992"));
		isdCodes.add(new BasicNameValuePair("Tanzania", "+255"));
		isdCodes.add(new BasicNameValuePair("Thailand", "+66"));
		// Timor Leste repeats East Timor's "+670" under another name.
		isdCodes.add(new BasicNameValuePair("Timor Leste", "+670"));
		isdCodes.add(new BasicNameValuePair("Togo", "+228"));
		isdCodes.add(new BasicNameValuePair("Tokelau", "+690"));
		isdCodes.add(new BasicNameValuePair("Tonga", "+676"));
		isdCodes.add(new BasicNameValuePair("Trinidad and Tobago", "+1868"));
		isdCodes.add(new BasicNameValuePair("Tunisia", "+216"));
		isdCodes.add(new BasicNameValuePair("Turkey", "+90"));
		isdCodes.add(new BasicNameValuePair("Turkmenistan", "+993"));
		isdCodes.add(new BasicNameValuePair("Turks and Caicos Islands", "+1649"));
		isdCodes.add(new BasicNameValuePair("Tuvalu", "+688"));
		isdCodes.add(new BasicNameValuePair("U.S. Virgin Islands", "+1340"));
		isdCodes.add(new BasicNameValuePair("Uganda", "+256"));
		isdCodes.add(new BasicNameValuePair("Ukraine", "+380"));
		isdCodes.add(new BasicNameValuePair("United Arab Emirates", "+971"));
		isdCodes.add(new BasicNameValuePair("United Kingdom", "+44"));
		isdCodes.add(new BasicNameValuePair("United States", "+1"));
		isdCodes.add(new BasicNameValuePair("Uruguay", "+598"));
		isdCodes.add(new BasicNameValuePair("Uzbekistan", "+998"));
		isdCodes.add(new BasicNameValuePair("Vanuatu", "+678"));
		isdCodes.add(new BasicNameValuePair("Venezuela", "+58"));
		isdCodes.add(new BasicNameValuePair("Vietnam", "+84"));
		isdCodes.add(new BasicNameValuePair("Wake Island", "+1808"));
		isdCodes.add(new BasicNameValuePair("Wallis and Futuna", "+681"));
		isdCodes.add(new BasicNameValuePair("Yemen", "+967"));
		isdCodes.add(new BasicNameValuePair("Zambia", "+260"));
		// Zanzibar shares "+255" with Tanzania.
		isdCodes.add(new BasicNameValuePair("Zanzibar", "+255"));
		isdCodes.add(new BasicNameValuePair("Zimbabwe", "+263"));
		
		// The caller gets its own new list on every call, so changing it has no effect on later
		// calls.
		return isdCodes;
	} 
}
