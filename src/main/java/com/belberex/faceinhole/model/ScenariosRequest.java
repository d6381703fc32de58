/*
 * Parameters for one scenario query: paging, category, hole count, user and safe-search, plus the
 * DataManager listener the request carries.
 */
package com.belberex.faceinhole.model;

import com.belberex.faceinhole.core.DataManager;

public class ScenariosRequest {
		public String query;
		public int maxPage;
		public DataManager.DataManagerInterface listener;
		public int page;
		public int category;
		public int holes;
		public String userID;
		public int safeSearch;
}
