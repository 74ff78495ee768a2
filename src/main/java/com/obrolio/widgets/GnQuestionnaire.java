/*
 * Builds a paged questionnaire inside a scroll view from the rows of a configuration table, with
 * one input view per configured row, and keeps the answers across page changes. Configuration
 * arrives through invokeObrolioMethod (table name, set name, results table, page size, external
 * data). setupWidget or loadQuestionnaire then runs reloadLayout, which counts pages, selects the
 * current page's rows sorted by sequence number, inflates a widget for each from an XML definition
 * and posts the view-tree changes to the main thread. Rows that carry a page number form the real
 * pages, and rows without one are spread over trailing virtual pages of pageSize rows each.
 * Answers live in hmQuestionnaireResults, keyed by each widget's generated android:id: defaults
 * are seeded when rows are read, storeCurrentPageResults copies widget data in before a page
 * change, and each rebuilt widget is refilled from that map.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.Logger;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnLwSort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import app.diagnostics.DialogHelper;
import app.diagnostics.LayoutUtils;
import app.diagnostics.TagUtils;
import app.action.ActionHandler;
import app.action.ActionParser;
import app.resources.ResourceManager;
import app.query.RowQuery;
import app.model.ActionList;

public class GnQuestionnaire extends ScrollView implements GnWidgetLifeCycle, GnWidgetDataChanges {

	/**
	 * Tag passed to Logger when the configuration table cannot be found.
	 */
	private static final String TAG = GnQuestionnaire.class.getName();

	/**
	 * Owning activity; both constructors cast the given Context to LayoutActivity, so creating
	 * this view from any other Context throws ClassCastException.
	 */
	private LayoutActivity context;

	@SuppressWarnings("unused")
	private int orientation;

	/**
	 * Rows per virtual page. The default Integer.MAX_VALUE means "not paged": all unpaged rows fit
	 * on one virtual page and reloadLayout adds no pager bar. Set through gn:pageSize.
	 */
	int pageSize = Integer.MAX_VALUE;
	/**
	 * One-based page index. Pages 1..realPagesCount show rows with an explicit page number; higher
	 * indexes show slices of the unpaged rows.
	 */
	int currentPage = 1;

	/**
	 * Pointer per widget id, holding the row _id and label text. getPagedResultRows fills it for
	 * every non-group row of the set, not only the rows on the visible page, and loadQuestionnaire
	 * replaces it with an empty map.
	 */
	public HashMap<String, DtPointer> alPointers = new HashMap<>();
	/**
	 * Pairs parsed from gn:loadExternalData, mapping the first item of each "a,b" pair to the
	 * second.
	 */
	public HashMap<String, String> externalData = new HashMap<>();

	/**
	 * Name of the configuration table. It also prefixes every column name read from its rows, for
	 * example configurationSetTableName + "_page".
	 */
	String configurationSetTableName;
	
	/**
	 * Set-name pointer of the last row selected for the current page; it keeps its earlier value
	 * when no row is selected.
	 */
	public DtPointer configurationSetNamePointer;

	/**
	 * Stored from gn:resultsTableName and exposed publicly; nothing shown here reads it.
	 */
	public String resultsTableName;

	/**
	 * Cleared at the start of reloadLayout and set again in its finally block, even after an
	 * exception. At that moment the posted view additions may still be waiting in the main-thread
	 * queue.
	 */
	boolean isWidgetLoaded = false;

	/**
	 * Action handler used to bind validators and to run validateAll on Next. It must be set
	 * through setGlobalEventHandlerReference before a page with required phone, number or text
	 * fields is built, and before Next is pressed.
	 */
	ActionHandler globalEvent;

	/**
	 * Highest page number found among the set's rows for the current locale.
	 */
	int realPagesCount = 0;
	/**
	 * Number of pages needed for the unpaged rows: ceil(unpagedRows / pageSize). For example, 7
	 * such rows with pageSize 3 give 3 pages.
	 */
	int virtualPagesCount = 0;

	/**
	 * Assigned by displayPagerLayout, from either the alternative pager XML or the bundled layout.
	 */
	Button questionnairePagerButtonBack, questionnairePagerButtonNext;

	TextView questionnairePagerStatus;

	/**
	 * Answers keyed by widget id ("@+id/questionnaireWidget_<_id>_<label without spaces>"). The
	 * map is read back when widgets are rebuilt and returned by getResults.
	 */
	DtRow hmQuestionnaireResults = new DtRow();

	public String configurationSetName;

	/**
	 * Constructor for use from code. The orientation is kept in a field that nothing reads.
	 */
	public GnQuestionnaire(Context context, int iOrientation) {
		super(context);
		this.context = (LayoutActivity) context;
		this.orientation = iOrientation;
	}

	/**
	 * Calculates total number of questionnaire pages
	 */
	private void calculatePagesCount() {
		// Join table configuration and languages
		AbstractAgDocument tc =
		StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
			.getTableByCompanyAndTableName(
				context.getAgUser().getCompany(),
				configurationSetTableName);

		// Returning here leaves realPagesCount and virtualPagesCount at their values from the
		// previous run, because the assignments at the end are skipped.
		if (tc == null) {
			// Table not found, report error: table not found
			Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Invalid configuration table: " + configurationSetTableName);
			return;
		}

		// Get configuration table rows

		// Add language condition
		List<Object> values2 = new ArrayList<Object>();
		// The query values are the table id followed by the current locale code. The columns list
		// names only the language column, so only the locale value is tied to a column name.
		values2.add(tc.getId());
		values2.add(new DtText(ObrolioLauncherApplication.getLocaleCode()));

		List<String> columns2 = new ArrayList<String>();
		columns2.add("questionnaireConfiguration_language");

		// Zero offset and limit are passed with no sort. A null result leaves both counts at zero.
		DtRows results = StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).queryRowsByFields(configurationSetTableName, columns2,
			values2, null, QueryType.REGULAR, 0, 0, null);

		int realPages = 0;
		int countWithNoPage = 0;

		if (results != null) {
			// Extract all pages
			int pagesCount = 0;

			// A table can hold several configuration sets, so each row's set-name pointer is
			// compared with configurationSetName and rows of other sets are ignored.
			for (DtRow row : results.getRows()) {
				// Check if row belongs to our configuration set
				String tableName = row.get(configurationSetTableName + "_configurationSetName").getValue(DtPointer.class).getValueAsString();

				if (tableName != null && tableName.equals(configurationSetName)) {
					// Update max number of pages
					if (row.get(configurationSetTableName + "_page") != null) {
						// The real page count is the largest page value, not the number of
						// distinct pages. Rows on pages 1 and 4 give 4 real pages, and pages 2 and
						// 3 then have no rows.
						int rowPagesCount = row.get(configurationSetTableName + "_page").getValue(DtNumber.class).getNumber().intValue();

						if (rowPagesCount > pagesCount)
							pagesCount = rowPagesCount;
					} else {
						// Rows without a page column go to the virtual pages after the real ones.
						countWithNoPage++;
					}
				}
			}

			realPages = pagesCount;
		}

		// Example: the largest page is 2, there are 5 unpaged rows and pageSize is 2, so real = 2,
		// virtual = ceil(5/2) = 3 and the total is 5. With pageSize at Integer.MAX_VALUE, any
		// unpaged rows give exactly one virtual page.
		realPagesCount = realPages;
		virtualPagesCount = (int) Math.ceil((double) countWithNoPage / (double) pageSize);
	}

	/**
	 * Looks up an alternative path for the given layout file.
	 * 
	 * @param xmlName Layout file name
	 * @return Layout file path or null if layout file doesn't exist.
	 */
	private String checkIfAlternativeXmlExists(String xmlName) {
		// Returns ResourceManager's path for the resource name of the file, or null. The null
		// check only passes the same value through.
		String sAlternativePath = ResourceManager.getInstance().getAlternativeXmlPath(TagUtils.toResourceName(xmlName));

		if (sAlternativePath != null)
			return sAlternativePath;

		return null;
	}

	/**
	 * Builds the Back / Next / status bar and appends it to the page container. An alternative
	 * "questionnaire_pager.xml" is preferred; its views are matched by their android:id tag
	 * attribute after "@+id/" is stripped. Otherwise the bundled R.layout.questionnaire_pager is
	 * inflated and the views are found by resource id.
	 */
	private void displayPagerLayout(final LinearLayout llQuestionnaire, final Handler handler) {
		LinearLayout llQuestionnairePagerFinal = (LinearLayout) parseXmlDefinition("questionnaire_pager.xml");

		if (llQuestionnairePagerFinal != null) {
			// Collects every view of the parsed tree, so the three controls can sit at any depth.
			ArrayList<View> layoutViews = (ArrayList<View>) LayoutUtils.collectSubtree(llQuestionnairePagerFinal, new ArrayList<View>());

			for (View view : layoutViews) {
				if (view.getTag() != null) {
					if (TagUtils.hasAttribute("android:id", view.getTag())) {
						String sId = TagUtils.getAttribute("android:id", view.getTag()).replace("@+id/", "");

						// The posted setup below uses all three fields, so an alternative pager
						// XML has to define btnBack, btnNext and txtStatus.
						if (sId.equals("btnBack"))
							questionnairePagerButtonBack = (Button) view;
						else if (sId.equals("btnNext"))
							questionnairePagerButtonNext = (Button) view;
						else if (sId.equals("txtStatus"))
							questionnairePagerStatus = (TextView) view;
					}
				}
			}
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The view is inflated against llQuestionnaire only to get layout params, without
			// attaching it (attachToRoot false). It is added later inside the posted Runnable.
			llQuestionnairePagerFinal = (LinearLayout) inflater.inflate(R.layout.questionnaire_pager, llQuestionnaire, false);

			questionnairePagerButtonBack = (Button) llQuestionnairePagerFinal.findViewById(R.id.btnBack);
			questionnairePagerButtonNext = (Button) llQuestionnairePagerFinal.findViewById(R.id.btnNext);
			questionnairePagerStatus = (TextView) llQuestionnairePagerFinal.findViewById(R.id.txtStatus);
		}

		// Final copy so the anonymous Runnable can capture the view that was finally chosen.
		final LinearLayout llQuestionnairePagerFinal2 = llQuestionnairePagerFinal;

		// Configure
		handler.post(new Runnable() {
			@Override
			public void run() {
				questionnairePagerButtonBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Previous button
						if (currentPage > 1) {
							storeCurrentPageResults();

							currentPage--;

							// Runs synchronously on the UI thread from the click, including the
							// storage queries. The views it builds appear once its posted
							// Runnables run after this handler returns.
							reloadLayout();

							// Updates the old bar's text; the rebuilt page brings its own bar,
							// whose text is set again in the posted setup. Example: "3/5".
							questionnairePagerStatus.setText(currentPage + "/" + getTotalPagesCount());
						}
					}
				});

				questionnairePagerButtonNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Next button
						// Validate data

						// Perform all validations on page

						boolean isValid = globalEvent.getLayoutHelper().validateAll(GnQuestionnaire.this, null);

						if (isValid) {
							// On the last page, a valid Next does nothing. Submitting the answers
							// is left to code that calls getResults.
							if (currentPage < getTotalPagesCount()) {
								storeCurrentPageResults();

								currentPage++;

								reloadLayout();

								questionnairePagerStatus.setText(currentPage + "/" + getTotalPagesCount());
							}
						}
					}
				});

				// Shows "current/total", for example "1/4" on first load.
				questionnairePagerStatus.setText(currentPage + "/" + getTotalPagesCount());

				setMargins(llQuestionnairePagerFinal2);
				llQuestionnaire.addView(llQuestionnairePagerFinal2);
			}
		});
	}

	/**
	 * Gets all required data based on currentPage index property
	 * 
	 * @return All rows from result set
	 */
	private TreeMap<Double, DtRow> getPagedResultRows() {
		// Join table configuration and languages
		AbstractAgDocument tc =
		StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
			.getTableByCompanyAndTableName(
				context.getAgUser().getCompany(),
				this.configurationSetTableName);

		// A null return tells reloadLayout to stop building the page. An empty map instead means
		// the table exists but no row matched.
		if (tc == null) {
			// Table not found, report error: table not found
			Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Invalid configuration table: " + configurationSetTableName);
			return null;
		}

		// Get configuration table rows

		// Add language condition
		List<Object> values2 = new ArrayList<Object>();
		values2.add(tc.getId());
		values2.add(new DtText(ObrolioLauncherApplication.getLocaleCode()));

		// Uses the same file storage and locale values as calculatePagesCount, but runs the named
		// query whose name equals the table name instead of a per-field query.
		RowQuery rowQuery = StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

		DtRows results = rowQuery.queryRowsByQueryName(configurationSetTableName, configurationSetTableName, values2,
			null, QueryType.REGULAR, 0, 0, null);

		// Extract and sort all rows in TreeMap based on sequenceNumber
		TreeMap<Double, DtRow> hmRows = new TreeMap<>();

		if (results != null) {
			// Extract all pages
			List<DtRow> resultsRows = results.getRows();
			// Every row of this set, for all pages, sorted by sequence number; the page filter
			// below is applied while walking it.
			TreeMap<Double, DtRow> results1 = new TreeMap<>();

			for (DtRow row : resultsRows) {
				// Check if row belongs to our configuration set
				String tableName = row.get(configurationSetTableName + "_configurationSetName").getValue(DtPointer.class).getValueAsString();

				// Only rows whose set-name pointer equals configurationSetName are kept, as in
				// calculatePagesCount.
				if (tableName != null && tableName.equals(configurationSetName))
					results1.put(row.get(configurationSetTableName + "_sequenceNumber").getValue(DtNumber.class).getNumber().doubleValue(), row);
			}

			// currentRealIndex counts only unpaged rows, one-based, in sequence order. It decides
			// which rows fall on the current virtual page.
			int currentPageStartIndex;
			int currentRealIndex = 0;

			for (DtRow row : results1.values()) {
				String labelValue = "";

				if (row.get(configurationSetTableName + "_labelValue") != null)
					labelValue = row.get(configurationSetTableName + "_labelValue").getValue(DtText.class).getText();

				String widgetType = null;

				// The widget type is read from the _widget column: a TEXT value gives its text and
				// an ENUM gives its "en" entry. Any other data type leaves widgetType null, so the
				// row is not registered below.
				switch (row.get(configurationSetTableName + "_widget").getDataType()) {
					case TEXT: {
						widgetType = row.get(configurationSetTableName + "_widget").getValue(DtText.class).getText();
						break;
					}
					case ENUM: {
						widgetType = row.get(configurationSetTableName + "_widget").getValue(DtEnum.class).getEnumList().get("en");
						break;
					}
				}

				// Runs for every non-group row of the set, whatever its page. This gives
				// hmQuestionnaireResults and alPointers an entry for every question, not only for
				// the questions on the visible page.
				if ((widgetType != null) && !widgetType.equals("group") && !widgetType.equals("questionnaireConfiguration_widgetGroup")) {
					DtPointer agPointer = new DtPointer();

					agPointer.setId(new DtText(row.get("_id").toString()));
					agPointer.setValue(new DtText(labelValue));

					// The key has the same form as the android:id that reloadLayout writes into
					// each widget tag. For a row whose _id prints as 12 and whose label is "First
					// name", the key is "@+id/questionnaireWidget_12_Firstname".
					alPointers.put("@+id/questionnaireWidget_" + String.valueOf(row.get("_id")) + "_" + labelValue.replace(" ", ""), agPointer);

					storeWidgetDefaultValue(row);
				}

				// currentPage is compared with realPagesCount, so calculatePagesCount must have
				// run first for the current configuration.
				if (currentPage <= realPagesCount) {
					// If current page doesn't go out of bounds of real pages here

					// Get only rows which are explicitly defined for this page
					if (row.get(configurationSetTableName + "_page") != null) {
						int rowPageNo = row.get(configurationSetTableName + "_page").getValue(DtNumber.class).getNumber().intValue();

						// Only rows whose page value equals currentPage are shown on a real page.
						// Rows without a page column are skipped in this branch.
						if (rowPageNo == currentPage) {
							configurationSetNamePointer = row.get(configurationSetTableName + "_configurationSetName").getValue(DtPointer.class);

							hmRows.put(row.get(configurationSetTableName + "_sequenceNumber").getValue(DtNumber.class).getNumber().doubleValue(), row);
						}
					}
				} else {
					// If current page goes out of real page size, start replacing row result with
					// virtual rows

					// Get only rows which are NOT explicitly defined for this page
					if (row.get(configurationSetTableName + "_page") == null) {
						// Before this check if current row should be displayed on current page
						currentRealIndex++;

						double sequenceNo = row.get(configurationSetTableName + "_sequenceNumber").getValue(DtNumber.class).getNumber().doubleValue();

						// Zero-based offset of the first unpaged row for this virtual page.
						// Example: realPagesCount 2, pageSize 3, currentPage 4 gives (4-2-1)*3 =
						// 3, so the window below accepts unpaged rows 4, 5 and 6.
						currentPageStartIndex = (currentPage - realPagesCount - 1) * pageSize;

						// Accepts rows whose index lies in (start, start + pageSize], so each
						// virtual page gets at most pageSize rows and the last page gets the
						// remainder.
						if (currentRealIndex > currentPageStartIndex && currentRealIndex <= pageSize + currentPageStartIndex) {
							configurationSetNamePointer = row.get(configurationSetTableName + "_configurationSetName").getValue(DtPointer.class);

							hmRows.put(sequenceNo, row);
						}
					}
				}
			}
		}

		return hmRows;
	}

	private int getTotalPagesCount() {
		// Real pages plus virtual pages. It gives the denominator of the status text and the upper
		// bound for Next.
		return realPagesCount + virtualPagesCount;
	}

	private void reloadLayout() {
		// Rebuilds the current page. Queries and view inflation run on the calling thread, which
		// is a background thread in async loads. Every change to the attached view tree is posted
		// to the main looper in order: the container swap, each widget, then the pager.
		isWidgetLoaded = false;

		try {
			// Get UI thread handler to post changes
			final Handler handler = new Handler(Looper.getMainLooper());

			// A new container is made on every reload. The posted removeAllViews drops the
			// previous one, so it must stay the only direct child of this ScrollView.
			final LinearLayout llQuestionnaire = new LinearLayout(context);
			llQuestionnaire.setOrientation(LinearLayout.VERTICAL);

			handler.post(new Runnable() {
				@Override
				public void run() {
					// storeCurrentPageResults reads getChildAt(0) as the page container, so the
					// swap must put llQuestionnaire at index 0.
					removeAllViews();

					addView(llQuestionnaire, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			});

			// Must run before getPagedResultRows, which decides between real and virtual rows by
			// comparing currentPage with realPagesCount.
			calculatePagesCount();

			// Load all required data sorted by sequenceNumber key
			TreeMap<Double, DtRow> hmRows = getPagedResultRows();

			// Configuration table not found
			if (hmRows == null)
				return;

			// Parse all rows
			for (DtRow row : hmRows.values()) {
				// Optional columns fall back to an empty label, an empty hint, not required and an
				// empty error message.
				String labelValue = "";
				if (row.get(configurationSetTableName + "_labelValue") != null)
					labelValue = row.get(configurationSetTableName + "_labelValue").getValue(DtText.class).getText();

				String hint = "";
				if (row.get(configurationSetTableName + "_hint") != null)
					hint = row.get(configurationSetTableName + "_hint").getValue(DtText.class).getText();

				boolean isRequired = false;
				if (row.get(configurationSetTableName + "_required") != null)
					isRequired = row.get(configurationSetTableName + "_required").getValue(DtStatus.class).getStatus();

				String requiredErrorMessage = "";
				if (row.get(configurationSetTableName + "_requiredErrorMessage") != null && row.get(configurationSetTableName + "_requiredErrorMessage") != null)
					requiredErrorMessage = row.get(configurationSetTableName + "_requiredErrorMessage").getValue(DtText.class).getText();

				// A widget column that is neither TEXT nor ENUM leaves widgetType null. The string
				// switch below then throws, and the outer catch stops the page build at that row.
				String widgetType = null;

				switch (row.get(configurationSetTableName + "_widget").getDataType()) {
					case TEXT: {
						widgetType = row.get(configurationSetTableName + "_widget").getValue(DtText.class).getText();
						break;
					}
					case ENUM: {
						widgetType = row.get(configurationSetTableName + "_widget").getValue(DtEnum.class).getEnumList().get("en");
						break;
					}
				}

				// Label shown above the widget
				GnTextView layoutLabel = (GnTextView) ((ViewGroup) parseXmlDefinition("questionnaireLabel.xml")).getChildAt(0);
				((ViewGroup) layoutLabel.getParent()).removeView(layoutLabel);

				// A trailing "*" marks a required question; the radio group case sets the same
				// text again.
				layoutLabel.setText(labelValue + (isRequired ? "*" : ""));

				// Each widget type is accepted both as a plain phrase and as a
				// "questionnaireConfiguration_widget..." name, except "number", which has only the
				// plain form. An unknown type adds nothing for that row.
				switch (widgetType) {
					case "group":
					case "questionnaireConfiguration_widgetGroup": {
						// A group row adds only a header text. It has no id and no validator, and
						// no answer is stored for it.
						GnTextView layoutGroupLabel = (GnTextView) ((ViewGroup) parseXmlDefinition("questionnaireGroup.xml")).getChildAt(0);
						((ViewGroup) layoutGroupLabel.getParent()).removeView(layoutGroupLabel);

						layoutGroupLabel.setText(labelValue);

						setMargins(layoutGroupLabel);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(layoutGroupLabel);
								layoutGroupLabel.setupWidget();
							}
						});

						break;
					}
					case "phone number":
					case "questionnaireConfiguration_widgetPhoneNumber": {
						// The root of this XML is cast straight to GnEditText. The date, dropdown,
						// picture, signature and status XMLs are instead wrappers whose child 0 is
						// used.
						GnEditText layoutPhone = (GnEditText) parseXmlDefinition("questionnairePhoneNumber.xml");
						layoutPhone.setInputType(EditorInfo.TYPE_CLASS_PHONE);
						layoutPhone.sets_Hint(new SpannableStringBuilder(hint));

						// The tag is the widget's attribute map and is changed in place. The
						// android:id written here is the key that validation,
						// storeCurrentPageResults and the restore below rely on.
						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutPhone.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));
						hmTagAttributes.put("gn:dataType", "phoneNumbers");

						//todo below: the constants in the if finished with Single line description instead of phone number
						String actValidate = "gn:act_validate";
						String act_validate2 = "gn:act_validate";
						// If the XML already declares gn:act_validate, the required rule is stored
						// under gn:act_validateQuestionnaire so the XML rule is kept. Otherwise a
						// listener is bound with gn:act_validate and the rule is stored under that
						// key.
						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;
							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireTextSingleLineDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";

							if (layoutPhone.getTag() != null && TagUtils.getAttribute(actValidate, layoutPhone.getTag()) != null)
								actValidate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutPhone, actValidate, requiredValidatorMessage);

							hmTagAttributes.put(actValidate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
							// Once a required rule exists, the phone-format rule moves to
							// gn:act_validate2, so the two rules do not overwrite each other in
							// the tag map.
							act_validate2 = "gn:act_validate2";
						}
						String inputOpts = "[name:TextValidator],[inputType=PHONE],[PHONEErrMsg=@string/$phoneTextValidator]";
						// The same keep-the-XML-rule check is applied to the format rule. If the
						// XML already declares the key, the rule is stored under
						// gn:act_validateQuestionnaire with no new listener.
						if (layoutPhone.getTag() != null && TagUtils.getAttribute(act_validate2, layoutPhone.getTag()) != null) {
							act_validate2 = "gn:act_validateQuestionnaire";
						} else {
							globalEvent.bindEventListener(layoutPhone, act_validate2, inputOpts);
						}
						hmTagAttributes.put(act_validate2, inputOpts);

						// Final copies for capture by the posted Runnable.
						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutPhone = layoutPhone;

						setMargins(__layoutLabel);
						setMargins(__layoutPhone);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutPhone);

								// setupWidget runs after the view is attached. A saved answer for
								// this id is applied after setup, so going back to a page shows
								// what was entered.
								__layoutPhone.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutPhone.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "barcode":
					case "questionnaireConfiguration_widgetBarcode": {
						// For this type, the required rule is only written into the tag. No
						// listener is bound here, unlike the phone, number and text cases.
						GnEditText layoutBarcode = (GnEditText) parseXmlDefinition("questionnaireBarcode.xml");
						layoutBarcode.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutBarcode.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireBarcodeDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutBarcode = layoutBarcode;

						setMargins(__layoutLabel);
						setMargins(__layoutBarcode);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutBarcode);

								__layoutBarcode.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutBarcode.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "text multi line":
					case "questionnaireConfiguration_widgetTextMultiLine": {
						// Multi-line text follows the same required-rule pattern as the phone
						// case, without a format rule.
						GnEditText layoutTextMultiLine = (GnEditText) parseXmlDefinition("questionnaireTextMultiLine.xml");
						layoutTextMultiLine.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutTextMultiLine.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireTextMultiLineDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";

							String act_validate = "gn:act_validate";
							if (layoutTextMultiLine.getTag() != null && TagUtils.getAttribute(act_validate, layoutTextMultiLine.getTag()) != null)
								act_validate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutTextMultiLine, act_validate, requiredValidatorMessage);

							hmTagAttributes.put(act_validate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutTextMultiLine = layoutTextMultiLine;

						setMargins(__layoutLabel);
						setMargins(__layoutTextMultiLine);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutTextMultiLine);

								__layoutTextMultiLine.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutTextMultiLine.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "date":
					case "questionnaireConfiguration_widgetDate": {
						// The date picker is child 0 of the parsed wrapper and is detached so it
						// can be moved into llQuestionnaire.
						final GnDatePicker layoutDate = (GnDatePicker) ((ViewGroup) parseXmlDefinition("questionnaireDate.xml")).getChildAt(0);

						((ViewGroup) layoutDate.getParent()).removeView(layoutDate);
						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutDate.getTag();

						// The same id string is also set as the content description when the view
						// is attached.
						final String androidIdXml = ("@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));
						hmTagAttributes.put("android:id", androidIdXml);

						final GnTextView __layoutLabel = layoutLabel;
						final GnDatePicker __layoutDate = layoutDate;

						setMargins(__layoutLabel);
						setMargins(__layoutDate);

						final String finalLabelValue = labelValue;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The numeric view id is looked up or registered in
								// context.screenIds under a name built from the label alone,
								// without the row _id. This happens on the main thread, inside the
								// post.
								final int viewId = LayoutUtils.getOrAddId("questionnaireWidget_" + finalLabelValue.replace(" ", ""), context.screenIds, true);
								__layoutDate.setId(viewId);

								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutDate);
								__layoutDate.setContentDescription(androidIdXml);

								__layoutDate.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutDate.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "dropdown table":
					case "questionnaireConfiguration_widgetDropdownTable": {
						GnDropDown gnDropDown = (GnDropDown) ((ViewGroup) parseXmlDefinition("questionnaireDropDownTable.xml")).getChildAt(0);

						((ViewGroup) gnDropDown.getParent()).removeView(gnDropDown);

						// For this type, the hint is always used as the zero-item text, even when
						// it is empty. The text and numeric dropdowns apply it only when it is
						// non-empty.
						gnDropDown.sets_ZeroItemText(hint);

						final HashMap<String, String> attribListDropdownTable = (HashMap<String, String>) gnDropDown.getTag();

						attribListDropdownTable.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));
						String tableName = null;

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;
							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireDropDownTableDescriptionRequiredValidatorMessage");

							attribListDropdownTable.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						// The value list has two lines: the source table name, then the id column,
						// for example "customers\ncustomerId".
						if (row.get(configurationSetTableName + "_valueList") != null) {
							String valueList = row.get(configurationSetTableName + "_valueList").getValue(DtText.class).getText();

							String[] vllist = valueList.split("\n");

							String idColumn = null;

							// A one-line list makes vllist[1] throw. The exception is printed and
							// idColumn stays null, which the check below handles.
							try {
								tableName = vllist[0];
								idColumn = vllist[1];
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Returning here skips the remaining rows and the pager, while the
							// finally block still sets isWidgetLoaded. Runnables already posted
							// for earlier rows still add their views.
							if (idColumn == null || tableName == null) {
								DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$questionnaireDropdownTableMissingParameters"));
								// Missing parameters stop loading the whole page
								return;
							}

							attribListDropdownTable.put("gn:dataType", "text");

							// The source table is looked up by name for the user's company, and
							// its id is used to load all its rows as the dropdown data.
							AbstractAgDocument tc3 =
							StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())
								.getTableByCompanyAndTableName(
									context.getAgUser().getCompany(),
									tableName);

							GnValue agPointer =
							StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getRowsByTableId(tc3.getId());
							// Names the column whose value serves as each item's id.
							agPointer.setColumn_Id(idColumn);

							gnDropDown.setData(agPointer);
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnDropDown __gnDropDown = gnDropDown;

						setMargins(__layoutLabel);
						setMargins(__gnDropDown);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__gnDropDown);

								__gnDropDown.setupWidget();

								// A saved answer replaces the loaded table data through setData.
								if (hmQuestionnaireResults.containsKey(attribListDropdownTable.get("android:id"))) {
									__gnDropDown.setData(hmQuestionnaireResults.get(attribListDropdownTable.get("android:id")));
								}
							}
						});

						break;
					}
					case "qr":
					case "questionnaireConfiguration_widgetQr": {
						GnEditText layoutQr = (GnEditText) parseXmlDefinition("questionnaireQr.xml");
						layoutQr.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutQr.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireQrDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutQr = layoutQr;

						setMargins(__layoutLabel);
						setMargins(__layoutQr);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutQr);

								__layoutQr.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutQr.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "nfc":
					case "questionnaireConfiguration_widgetNfc": {
						GnEditText layoutNfc = (GnEditText) parseXmlDefinition("questionnaireNfc.xml");
						layoutNfc.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutNfc.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireNfcDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabelNfc = layoutLabel;
						final GnEditText __layoutNfc = layoutNfc;

						setMargins(__layoutLabelNfc);
						setMargins(__layoutNfc);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabelNfc);
								llQuestionnaire.addView(__layoutNfc);

								__layoutNfc.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutNfc.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "drop down list text":
					case "questionnaireConfiguration_widgetDropDownListText": {
						GnDropDown layoutDropdown = (GnDropDown) ((ViewGroup) parseXmlDefinition("questionnaireDropDownText.xml")).getChildAt(0);
						((ViewGroup) layoutDropdown.getParent()).removeView(layoutDropdown);

						// Without a hint, the zero-item text from the XML is kept.
						if (hint != null && !hint.equals(""))
							layoutDropdown.sets_ZeroItemText(hint);

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutDropdown.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireDropDownTextDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						if (row.get(configurationSetTableName + "_valueList") != null) {
							String valueList = row.get(configurationSetTableName + "_valueList").getValue(DtText.class).getText();

							// One option per line, each with an empty id text. For example,
							// "Red\nGreen" gives two items.
							String[] vllist = valueList.split("\n");

							List<DropdownData> lStringsList = new ArrayList<>();

							for (String stringValue : vllist) {
								lStringsList.add(new DropdownData(new DtText(""), new DtText(stringValue)));
							}

							// The options are sorted first and the placeholder is inserted
							// afterwards at index 0, so it stays at the top whatever the sort
							// order.
							GnDropDown.sortLocalStringData(lStringsList, GnLwSort.SortOrder.REGULAR);

							// Placeholder item whose id text is "null" and whose label is the
							// dropdown's zero-item string resource.
							DropdownData temporaryObject = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(layoutDropdown.getZeroItemResourceId())));

							temporaryObject.setStringResourceId(layoutDropdown.getZeroItemResourceId());

							lStringsList.add(0, temporaryObject);

							layoutDropdown.setDropdownData(lStringsList);
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnDropDown __layoutDropdown = layoutDropdown;

						setMargins(__layoutLabel);
						setMargins(__layoutDropdown);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutDropdown);

								__layoutDropdown.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									// The text dropdown restores a saved answer through
									// setSelectedItem, while the numeric and table dropdowns use
									// setData.
									__layoutDropdown.setSelectedItem(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "number decimal":
					case "questionnaireConfiguration_widgetNumberDecimal": {
						GnEditText layoutNumberDecimal = (GnEditText) parseXmlDefinition("questionnaireNumberDecimal.xml");
						layoutNumberDecimal.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutNumberDecimal.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						String act_validate = "gn:act_validate";
						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireNumberDecimalDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";
							if (layoutNumberDecimal.getTag() != null && TagUtils.getAttribute(act_validate, layoutNumberDecimal.getTag()) != null)
								act_validate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutNumberDecimal, act_validate, requiredValidatorMessage);

							hmTagAttributes.put(act_validate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutNumberDecimal = layoutNumberDecimal;

						setMargins(__layoutLabel);
						setMargins(__layoutNumberDecimal);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutNumberDecimal);

								__layoutNumberDecimal.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutNumberDecimal.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "drop down list numeric":
					case "questionnaireConfiguration_widgetDropDownListNumeric": {
						GnDropDown layoutDropdown = (GnDropDown) ((ViewGroup) parseXmlDefinition("questionnaireDropDownNumeric.xml")).getChildAt(0);
						((ViewGroup) layoutDropdown.getParent()).removeView(layoutDropdown);

						if (hint != null && !hint.equals(""))
							layoutDropdown.sets_ZeroItemText(hint);

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutDropdown.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireDropDownNumericDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						if (row.get(configurationSetTableName + "_valueList") != null) {
							String valueList = row.get(configurationSetTableName + "_valueList").getValue(DtText.class).getText();

							String[] vllist = valueList.split("\n");

							List<DropdownData> lStringsList = new ArrayList<>();

							for (String numericValue : vllist) {
								// Skip values which are not numbers
								try {
									// Lines that do not parse as a double are dropped. For
									// example, "1\nabc\n2.5" gives the items 1 and 2.5, which are
									// then sorted numerically.
									Double.parseDouble(numericValue);
								} catch (Exception _e) {
									continue;
								}

								lStringsList.add(new DropdownData(new DtText(""), new DtText(numericValue)));
							}

							GnDropDown.sortLocalNumericData(lStringsList, GnLwSort.SortOrder.REGULAR);

							DropdownData temporaryObject = new DropdownData(new DtText("null"), new DtText(ResourceManager.getInstance().getString(layoutDropdown.getZeroItemResourceId())));

							temporaryObject.setStringResourceId(layoutDropdown.getZeroItemResourceId());

							lStringsList.add(0, temporaryObject);

							layoutDropdown.setDropdownData(lStringsList);
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnDropDown __layoutDropdown = layoutDropdown;

						setMargins(__layoutLabel);
						setMargins(__layoutDropdown);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutDropdown);

								__layoutDropdown.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutDropdown.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}

							}
						});

						break;
					}
					case "picture":
					case "questionnaireConfiguration_widgetPicture": {
						// A generated id lets the after-media descriptor below refer to this view.
						final GnMediaAction layoutPicture = (GnMediaAction) ((ViewGroup) parseXmlDefinition("questionnairePicture.xml")).getChildAt(0);
						int idLayoutPicture = LayoutUtils.generateId();
						layoutPicture.setId(idLayoutPicture);
						((ViewGroup) layoutPicture.getParent()).removeView(layoutPicture);

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutPicture.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnairePictureDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						// The gallery is taken as child 1 from a second parse of the same XML, so
						// it is a separate view instance. It is null when that XML has only one
						// child.
						final GnMediaGallery layoutPictureGallery = (GnMediaGallery) ((ViewGroup) parseXmlDefinition("questionnairePicture.xml")).getChildAt(1);

						if (layoutPictureGallery != null) {
							int idLayoutPictureGallery = LayoutUtils.generateId();
							layoutPictureGallery.setId(idLayoutPictureGallery);
							((ViewGroup) layoutPictureGallery.getParent()).removeView(layoutPictureGallery);

							String act_setAfterMediaTaken = "[gn:act_copyData]";

							// Descriptor for after a photo is taken: an action name plus the two
							// generated ids, for example "[gn:act_copyData]|[101,102]".
							hmTagAttributes.put("gn:act_setAfterMediaTaken", act_setAfterMediaTaken + "|[" + layoutPicture.getId() + "," + layoutPictureGallery.getId() + "]");
						}
						
						// A gallery that allows deleting photos is given the picture widget's id
						// as text.
						if (layoutPictureGallery != null && layoutPictureGallery.isAllowPhotoDeletion()) {
							layoutPictureGallery.setGnMediaActionID(String.valueOf(idLayoutPicture));
						}

						final GnMediaGallery __layoutPictureGallery = layoutPictureGallery;

						final GnMediaAction __layoutPicture = layoutPicture;

						final GnTextView __layoutLabel = layoutLabel;

						setMargins(__layoutLabel);
						setMargins(__layoutPicture);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutPicture);

								__layoutPicture.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutPicture.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						// Posted after the picture's Runnable, so the gallery appears below it. No
						// saved answer is applied to it, and storeCurrentPageResults skips
						// galleries.
						if (__layoutPictureGallery != null) {
							setMargins(__layoutPictureGallery);

							handler.post(new Runnable() {
								@Override
								public void run() {
									llQuestionnaire.addView(__layoutPictureGallery);

									__layoutPictureGallery.setupWidget();
								}
							});
						}

						break;
					}
					case "signature":
					case "questionnaireConfiguration_widgetSignature": {
						// The signature widget shows its own label text, so the separate label
						// view inflated above is not added.
						final GnCaptureSignature layoutSignature = (GnCaptureSignature) ((ViewGroup) parseXmlDefinition("questionnaireSignature.xml")).getChildAt(0);
						int idLayoutSignature = LayoutUtils.generateId();
						layoutSignature.setId(idLayoutSignature);
						((ViewGroup) layoutSignature.getParent()).removeView(layoutSignature);

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutSignature.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireSignatureDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						// Same second-parse pattern as the picture case; the gallery is child 1
						// and may be null.
						final GnMediaGallery layoutSignatureGallery = (GnMediaGallery) ((ViewGroup) parseXmlDefinition("questionnaireSignature.xml")).getChildAt(1);

						if (layoutSignatureGallery != null) {
							int idLayoutSignatureGallery = LayoutUtils.generateId();
							layoutSignatureGallery.setId(idLayoutSignatureGallery);
							((ViewGroup) layoutSignatureGallery.getParent()).removeView(layoutSignatureGallery);

							String gn_act_setAfterSignatureTaken = "[gn:act_copyData]";

							hmTagAttributes.put("gn:act_setAfterSignatureTaken", gn_act_setAfterSignatureTaken + "|[" + layoutSignature.getId() + "," + layoutSignatureGallery.getId() + "]");
						}

						// The signature widget shows its own label
						layoutSignature.setText(labelValue + (isRequired ? "*" : ""));

						final GnCaptureSignature __layoutSignature = layoutSignature;
						final GnMediaGallery __layoutSignatureGallery = layoutSignatureGallery;

						setMargins(__layoutSignature);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutSignature);

								__layoutSignature.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutSignature.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						if (__layoutSignatureGallery != null) {
							setMargins(__layoutSignatureGallery);

							handler.post(new Runnable() {
								@Override
								public void run() {
									llQuestionnaire.addView(__layoutSignatureGallery);

									__layoutSignatureGallery.setupWidget();
								}
							});
						}

						break;
					}
					case "status":
					case "questionnaireConfiguration_widgetStatus": {
						// The checkbox carries the label itself. Required only adds the asterisk;
						// no validator rule is written for this type.
						final GnCheckBox layoutStatus = (GnCheckBox) ((ViewGroup) parseXmlDefinition("questionnaireStatus.xml")).getChildAt(0);
						((ViewGroup) layoutStatus.getParent()).removeView(layoutStatus);

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutStatus.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						layoutStatus.setText(labelValue + (isRequired ? "*" : ""));

						final GnCheckBox __layoutStatus = layoutStatus;

						setMargins(__layoutStatus);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutStatus);

								__layoutStatus.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutStatus.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "questionnaireConfiguration_widgetTimestamp":
					case "timestamp": {
						GnEditText layoutTimestamp = (GnEditText) parseXmlDefinition("questionnaireTimestamp.xml");
						layoutTimestamp.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutTimestamp.getTag();

						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							// This case takes the row's error message as it is, with no fallback
							// resource string when it is empty.
							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + requiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutTimestamp = layoutTimestamp;

						setMargins(__layoutLabel);
						setMargins(__layoutTimestamp);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutTimestamp);

								__layoutTimestamp.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutTimestamp.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "number": {
						// Only the plain "number" name selects this case. It borrows the decimal
						// widget's fallback message key for the required rule.
						GnEditText layoutNumber = (GnEditText) parseXmlDefinition("questionnaireNumber.xml");
						layoutNumber.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutNumber.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						String actValidate = "gn:act_validate";
						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireNumberDecimalDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";
							if (layoutNumber.getTag() != null && TagUtils.getAttribute(actValidate, layoutNumber.getTag()) != null)
								actValidate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutNumber, actValidate, requiredValidatorMessage);

							hmTagAttributes.put(actValidate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutNumber = layoutNumber;

						setMargins(__layoutLabel);
						setMargins(__layoutNumber);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutNumber);

								__layoutNumber.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutNumber.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "questionnaireConfiguration_widgetNumberInteger":
					case "number integer": {
						// Integer input uses its own fallback message key; otherwise it follows
						// the same validator pattern as the number case.
						GnEditText layoutNumberInteger = (GnEditText) parseXmlDefinition("questionnaireNumberInteger.xml");
						layoutNumberInteger.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutNumberInteger.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						String actValidate = "gn:act_validate";
						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireNumberIntegerDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";
							if (layoutNumberInteger.getTag() != null && TagUtils.getAttribute(actValidate, layoutNumberInteger.getTag()) != null)
								actValidate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutNumberInteger, actValidate, requiredValidatorMessage);

							hmTagAttributes.put(actValidate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutNumberInteger = layoutNumberInteger;

						setMargins(__layoutLabel);
						setMargins(__layoutNumberInteger);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutNumberInteger);

								__layoutNumberInteger.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutNumberInteger.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "text single line":
					case "questionnaireConfiguration_widgetTextSingleLine": {
						// Single-line text follows the same pattern. Its fallback message key is
						// also the one the phone case uses.
						GnEditText layoutTextSingleLine = (GnEditText) parseXmlDefinition("questionnaireTextSingleLine.xml");
						layoutTextSingleLine.sets_Hint(new SpannableStringBuilder(hint));

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutTextSingleLine.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						String actValidate = "gn:act_validate";
						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireTextSingleLineDescriptionRequiredValidatorMessage");

							String requiredValidatorMessage = "[name  :RequiredValidator],[message=" + finalRequiredErrorMessage + "]";

							if (layoutTextSingleLine.getTag() != null && TagUtils.getAttribute(actValidate, layoutTextSingleLine.getTag()) != null)
								actValidate = "gn:act_validateQuestionnaire";
							else
								globalEvent.bindEventListener(layoutTextSingleLine, actValidate, requiredValidatorMessage);

							hmTagAttributes.put(actValidate, "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnEditText __layoutTextSingleLine = layoutTextSingleLine;

						setMargins(__layoutLabel);
						setMargins(__layoutTextSingleLine);

						handler.post(new Runnable() {
							@Override
							public void run() {

								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutTextSingleLine);

								__layoutTextSingleLine.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutTextSingleLine.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
					case "questionnaireConfiguration_widgetRadioGroup":
					case "radio group": {

						layoutLabel.setText((labelValue + (isRequired ? "*" : "")));

						GnRadioGroup layoutRadioGroup =
						(GnRadioGroup) parseXmlDefinition("questionnaireRadioGroup.xml");

						final HashMap<String, String> hmTagAttributes = (HashMap<String, String>) layoutRadioGroup.getTag();
						hmTagAttributes.put("android:id", "@+id/questionnaireWidget_" + row.get("_id") + "_" + labelValue.replace(" ", ""));

						if (isRequired) {
							String finalRequiredErrorMessage = requiredErrorMessage;

							if (finalRequiredErrorMessage == null || finalRequiredErrorMessage.equals(""))
								finalRequiredErrorMessage = ResourceManager.getInstance().getString("@string/$questionnaireRadioGroupDescriptionRequiredValidatorMessage");

							hmTagAttributes.put("gn:act_validate", "[name:RequiredValidator],[message=" + finalRequiredErrorMessage + "]");
						}

						if (row.get(configurationSetTableName + "_valueList") != null) {
							String valueList = row.get(configurationSetTableName + "_valueList").getValue(DtText.class).getText();

							String[] vllist = valueList.split("\n");

							// One radio button per value line. The button container XML is parsed
							// again for each button, and if it has no child, a GnRadioButton is
							// created in code instead.
							for (String value : vllist) {
								FrameLayout layoutContainerRadioButton =
								(FrameLayout) parseXmlDefinition("questionnaireRadioButton.xml");

								GnRadioButton layoutRadioButton = (GnRadioButton) layoutContainerRadioButton.getChildAt(0);

								if (layoutRadioButton == null) {
									layoutRadioButton = new GnRadioButton(context, 0);
								} else {
									((ViewGroup) layoutRadioButton.getParent()).removeView(layoutRadioButton);
								}

								layoutRadioButton.setText(value);

								layoutRadioGroup.addView(layoutRadioButton);

								// Each button gets a fresh generated id after being added to the
								// group.
								layoutRadioButton.setId(LayoutUtils.generateId());
							}
						}

						final GnTextView __layoutLabel = layoutLabel;
						final GnRadioGroup __layoutRadioGroup = layoutRadioGroup;

						setMargins(__layoutLabel);
						setMargins(__layoutRadioGroup);

						handler.post(new Runnable() {
							@Override
							public void run() {
								llQuestionnaire.addView(__layoutLabel);
								llQuestionnaire.addView(__layoutRadioGroup);

								__layoutRadioGroup.setupWidget();

								if (hmQuestionnaireResults.containsKey(hmTagAttributes.get("android:id"))) {
									__layoutRadioGroup.setData(hmQuestionnaireResults.get(hmTagAttributes.get("android:id")));
								}
							}
						});

						break;
					}
				}
			}

			// The pager bar exists only when gn:pageSize has set a value other than
			// Integer.MAX_VALUE, and it is posted after every widget.
			if (pageSize != Integer.MAX_VALUE) {
				displayPagerLayout(llQuestionnaire, handler);
			}
		} catch (Exception _e) {
			// Any exception ends the page build at the failing row. Runnables posted before it
			// still run, so the page can be left partly built.
			_e.printStackTrace();
		} finally {
			isWidgetLoaded = true;
		}
	}

	/**
	 * Set input element margins by tag attributes
	 * 
	 * @param widget
	 */
	private void setMargins(View widget) {
		// Reads the four margin attributes from the tag; a missing value, or a unit other than dp
		// or sp, gives 0. The widget then gets new LinearLayout params (MATCH_PARENT width,
		// WRAP_CONTENT height), which replace any size it already had.
		String leftMarginTag = TagUtils.getAttribute("android:layout_marginLeft", widget.getTag());
		String rightMarginTag = TagUtils.getAttribute("android:layout_marginRight", widget.getTag());
		String topMarginTag = TagUtils.getAttribute("android:layout_marginTop", widget.getTag());
		String bottomMarginTag = TagUtils.getAttribute("android:layout_marginBottom", widget.getTag());

		int leftMargin = marginOrZero(leftMarginTag);
		int rightMargin = marginOrZero(rightMarginTag);
		int topMargin = marginOrZero(topMarginTag);
		int bottomMargin = marginOrZero(bottomMarginTag);

		// LinearLayout params are needed because every widget is added to llQuestionnaire, which
		// is a LinearLayout.
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);

		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

		widget.setLayoutParams(params);
	}

	private int marginOrZero(String tag) {
		// Example: "16dp" on a display with density 2 gives 32 px; "10px" gives 0 because
		// dimensionConverter returns null.
		Integer value = (tag != null ? this.<Integer>dimensionConverter(tag) : null);
		return (value != null ? value : 0);
	}

	/**
	 * Seeds a default answer for one row. An existing key is left alone, so answers stored from
	 * earlier pages survive the repeated calls made by each getPagedResultRows.
	 */
	private void storeWidgetDefaultValue(DtRow row) {
		String labelValue = "";
		if (row.get(configurationSetTableName + "_labelValue") != null)
			labelValue = row.get(configurationSetTableName + "_labelValue").getValue(DtText.class).getText();

		// Must match the android:id form written in reloadLayout, or restored values would not be
		// found.
		String idKey = "@+id/questionnaireWidget_" + String.valueOf(row.get("_id")) + "_" + labelValue.replace(" ", "");

		// We don't want to rewrite the data
		if (!hmQuestionnaireResults.containsKey(idKey)) {
			String widgetType = null;

			switch (row.get(configurationSetTableName + "_widget").getDataType()) {
				case TEXT: {
					widgetType = row.get(configurationSetTableName + "_widget").getValue(DtText.class).getText();
					break;
				}
				case ENUM: {
					widgetType = row.get(configurationSetTableName + "_widget").getValue(DtEnum.class).getEnumList().get("en");
					break;
				}
			}

			GnValue defaultValues = null;

			// Date rows default to today at midnight GMT. Only the prefixed status name defaults
			// to false; every other type, including plain "status", stores null.
			switch (widgetType) {
				case "questionnaireConfiguration_widgetDate":
				case "date":
					// The GMT calendar has its time fields cleared, giving the epoch milliseconds
					// of today's 00:00:00.000 GMT.
					Calendar myCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

					myCal.set(Calendar.HOUR_OF_DAY, 0);
					myCal.set(Calendar.MINUTE, 0);
					myCal.set(Calendar.SECOND, 0);
					myCal.set(Calendar.MILLISECOND, 0);

					defaultValues = new DtDate(myCal.getTime().getTime());
					break;
				case "questionnaireConfiguration_widgetStatus":
					defaultValues = new DtStatus(false);
					break;
			}

			// A null default is still stored, so containsKey becomes true and the restore branch
			// in reloadLayout calls setData with null.
			hmQuestionnaireResults.put(idKey, defaultValues);
		}
	}

	/**
	 * Converts a "dp" or "sp" string to whole pixels for the current display metrics, truncating
	 * the fraction; "dp" is checked first. Other units return null. The number part is parsed with
	 * Float.valueOf, so a value such as "abcdp" throws NumberFormatException. The unchecked cast
	 * lets the caller pick T, and in practice it is Integer.
	 */
	public <T> T dimensionConverter(String _instance) {
		if (_instance.contains("dp")) {
			return (T) Integer.valueOf((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(_instance.replace("dp", "")), context.getResources().getDisplayMetrics()));
		} else if (_instance.contains("sp")) {
			return (T) Integer.valueOf((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(_instance.replace("sp", "")), context.getResources().getDisplayMetrics()));
		}

		return null;
	}

	public DtRow getResults() {
		// Returns the live answers row itself, which loadQuestionnaire replaces with a new one.
		// Answers on the visible page are included only after storeCurrentPageResults has run.
		return hmQuestionnaireResults;
	}

	/**
	 * The lifecycle and data-change methods below do nothing: the setters report false and the
	 * getters return null, because the questionnaire's data is reached through getResults.
	 */
	@Override
	public boolean addData(GnValue arg0) {
		return false;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public DataType getDataType() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public void onAllMethodsInvoked(View view) {
	}

	@Override
	public void onSetTagComplete(Object tagGnInstructions) {
	}

	@Override
	public void removeWidget() {
	}

	@Override
	public boolean setData(GnValue arg0) {
		return false;
	}

	/**
	 * Constructor used when inflating from XML; orientation stays 0.
	 */
	public GnQuestionnaire(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = (LayoutActivity) context;
	}

	@Override
	public GnValue getData() {
		return null;
	}

	@Override
	public boolean invokeObrolioMethod(String elementId, View widget, String actionName, String actionParameters, LayoutXmlInflater layoutXmlInflater) {
		switch (actionName) {
			case "gn:configurationSetTableName":
				// Store table name with configuration
				configurationSetTableName = actionParameters;

				return true;
			case "gn:resultsTableName":
				// Store results table name
				resultsTableName = actionParameters;

				return true;
			case "gn:configurationSetName":
				// Store configuration set name
				configurationSetName = actionParameters;

				return true;
			case "gn:pageSize":
				// Store page size
				pageSize = Integer.parseInt(actionParameters);

				return true;
			case "gn:loadExternalData":
				// Store external data
				actionParameters = actionParameters.replaceAll("\\s+", "");
				String[] arrExternalColumns = actionParameters.split(";");

				if (arrExternalColumns.length > 0) {
					for (String sCurrent : arrExternalColumns) {
						String[] arrCurrent = sCurrent.split(",");

						externalData.put(arrCurrent[0], arrCurrent[1]);
					}
				}

				return true;
		}

		return false;
	}

	public boolean isWidgetLoaded() {
		// Reports the flag set in reloadLayout's finally block. It does not track the posted view
		// additions.
		return isWidgetLoaded;
	}

	/**
	 * Loads questionnaire children elements. Elements are parsed by type and inflated with data.
	 * @param async If true runs in new thread
	 * @param view View which triggers load (used for action handler)
	 * @param actionHandler Action handler reference
	 * @param callbackElementId Callback element ID
	 * @param callbackActionName Callback action to invoke
	 */
	public void loadQuestionnaire(boolean async, final View view, final ActionHandler actionHandler, final String callbackElementId, final String callbackActionName) {
		// Reset results object
		hmQuestionnaireResults = new DtRow();
		// Answers and pointers are reset before the rebuild, so a new load starts from defaults.
		// currentPage is not reset.
		alPointers = new HashMap<>();

		// In async mode, reloadLayout runs on a new thread and the callback runs after it returns,
		// possibly before the posted views are attached. actionHandler must be non-null when both
		// callback values are given.
		if (async) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reloadLayout();

					if (callbackElementId != null && callbackActionName != null) {
						// Builds a trigger action, for example
						// "[gn:act_trigger]|[btnSave,onLoaded]", and runs it with the triggering
						// view.
						ActionList actionListActTask = ActionParser.parse("[gn:act_trigger]|" +
								"[" + callbackElementId + "," + callbackActionName + "]", null, null, null);

						actionHandler.executeActions(actionListActTask, view);
					}
				}
			}).start();
		} else {
			reloadLayout();
		}
	}

	/**
	 * Parses layout from definition and returns parsed view.
	 *
	 * @param xmlName File to parse
	 * @return Returns the view for the root XML element, or null if the layout file doesn't exist
	 */
	public View parseXmlDefinition(String xmlName) {
		// Check for alternative resources
		String altResourcePathLocal =
		this.checkIfAlternativeXmlExists(xmlName);

		// Only alternative resources are parsed; when none exists the method returns null. Callers
		// that cast the result or call getChildAt on it need the alternative XML to be present.
		if (altResourcePathLocal != null) {
			// Layout exists, parse it
			LayoutXmlInflater ai = new LayoutXmlInflater(context);
			// Styles are preloaded from the same path before inflating, so the new views can use
			// them.
			LayoutUtils.preloadStyles(altResourcePathLocal);
			// Inflate
			return ai.inflateHierarchy(TagUtils.toResourceName(xmlName), altResourcePathLocal, false);
		}

		return null;
	}

	public void setConfigurationSetName(String sConfigurationSetName) {
		// Same effect as the gn:configurationSetName key; it takes effect on the next reload.
		this.configurationSetName = sConfigurationSetName;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionHandler _r) {
		// Needed before any page that binds validators and before Next runs validateAll.
		globalEvent = _r;
	}

	@Override
	public void setupWidget() {
		// Add widget to layout regardless if configuration is null
		this.loadQuestionnaire(false, null, null, null, null);
	}

	/**
	 * Copies the visible page's answers into hmQuestionnaireResults, replacing stored values. It
	 * reads getChildAt(0), so the container posted by reloadLayout must already be attached. Only
	 * direct children of the container that implement GnWidgetDataChanges are read, excluding
	 * labels and galleries, and widgets without an android:id attribute are skipped.
	 */
	public void storeCurrentPageResults() {
		// Iterate all items in current page
		for (int i = 0; i < ((LinearLayout)getChildAt(0)).getChildCount(); i++) {
			// Get current element
			View widget = ((LinearLayout)getChildAt(0)).getChildAt(i);

			// Check current widget type
			if (widget instanceof GnWidgetDataChanges) {
				// Check all widget except Labels and Media gallery
				if (!(widget instanceof GnTextView) && !(widget instanceof GnMediaGallery)) {
					// Get widget id
					String widgetId = TagUtils.getAttribute("android:id", widget.getTag());

					if (widgetId == null) {
						continue;
					}

					// Save date from widget
					hmQuestionnaireResults.put(widgetId, ((GnWidgetDataChanges) widget).getData());
				}
			}
		}
	}
}
