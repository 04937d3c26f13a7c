/*
 * Stores the launch count in one opentimes column of table "campaign". CONTENT_URI is built from
 * AUTHORITY plus the "/campaign" path.
 */
package it.jalvolia.newspaper;

import android.net.Uri;

/**
 * Keeps the app's launch count (opentimes) for the campaign.
 */
public class NewspaperProviderCampaign extends TableProvider {

	public static final String AUTHORITY = "it.jalvolia.newspaper.campaignprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/campaign");

	public NewspaperProviderCampaign() {
		super("campaign", "CREATE TABLE campaign (_id INTEGER PRIMARY KEY AUTOINCREMENT, opentimes INTEGER);");
	}
}
