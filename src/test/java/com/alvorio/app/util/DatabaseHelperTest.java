/*
 * Checks DatabaseHelper in three cases: seeding on a new database, the upgrade from schema version
 * 3, and whether the ORMLite config file shipped in res/raw matches what DatabaseConfigUtil writes
 * from the source tree. The helper is obtained through OpenHelperManager, and AppProcess.end
 * clears its shared instance after each test, so each test opens the database anew.
 */
package com.alvorio.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alvorio.app.AppProcess;
import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.domain.HistorySnapshot;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	Context context = RuntimeEnvironment.getApplication();

	@After
	public void endProcess() throws Exception {
		AppProcess.end();
	}

	@Test
	public void aNewInstallSeedsTheFourTemplatesAndNoHistory() throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		List<CoverTemplate> templates = helper.getCoverTemplateDao().queryForAll();

		assertEquals(4, templates.size());
		// The test reads templates in the order queryForAll returns and expects that to be the
		// seeding order, with Darth Vader at index 2.
		CoverTemplate vader = templates.get(2);
		assertEquals("Darth Vader", vader.getName());
		assertEquals(4.5f, vader.getRating(), 0);
		assertEquals(false, vader.isCoverBakcgroundMixed());
		assertEquals("android.resource://com.alvorio.app/drawable/cc_darth_vader_profile", vader.getProfileImageUri());
		CoverTemplate balloon = templates.get(1);
		assertEquals(true, balloon.isCoverBakcgroundMixed());
		// The Balloon Girl template has no profile image, and its eager tags collection is empty.
		assertNull(balloon.getProfileImageUri());
		assertEquals(0, balloon.getTags().size());
		assertEquals(0, helper.getHistorySnapshotDao().countOf());
	}

	@Test
	public void upgradingAVersion3InstallReseedsTemplatesAndKeepsHistory() throws Exception {
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		// The rename and the snapshot make the upgrade visible: reseeding should restore the name,
		// while the snapshot should survive.
		CoverTemplate template = helper.getCoverTemplateDao().queryForId(1);
		template.setName("Renamed");
		helper.getCoverTemplateDao().update(template);
		helper.getHistorySnapshotDao().create(new HistorySnapshot(new Date(), "content://cover", "content://profile", template));
		// Releasing closes the helper, so the file can be reopened directly and the next getHelper
		// opens it again.
		OpenHelperManager.releaseHelper();
		// Flags 0 is OPEN_READWRITE; setVersion writes SQLite's user_version, so the next open
		// sees version 3 and runs the helper's upgrade from it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("alvorio.db").getPath(), null, 0);
		db.setVersion(3);
		db.close();

		helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

		List<CoverTemplate> templates = helper.getCoverTemplateDao().queryForAll();
		assertEquals(4, templates.size());
		assertEquals("Empty Facebook Frame", templates.get(0).getName());
		List<HistorySnapshot> history = helper.getHistorySnapshotDao().queryForAll();
		assertEquals(1, history.size());
		assertEquals("content://profile", history.get(0).getProfileUri());
	}

	@Test
	public void theShippedConfigIsWhatDatabaseConfigUtilWrites() throws Exception {
		File written = File.createTempFile("ormlite_config", ".txt");
		// Paths are relative, so this test must run from the project root.
		DatabaseConfigUtil.writeConfigFile(written, new File("src/main/java"));

		assertEquals(tables(new File("src/main/res/raw/ormlite_config.txt")), tables(written));
	}

	/** The file's table blocks, in name order, without its comment lines. */
	private static List<String> tables(File config) throws Exception {
		String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// Lines starting with # are removed, then the text is split at each line that starts with
		// dataClass=, one element per table block plus any text before the first; sorting makes
		// the comparison ignore the order of the blocks.
		List<String> tables = new ArrayList<String>(Arrays.asList(text.replaceAll("(?m)^#.*\n", "").split("(?m)^dataClass=")));
		Collections.sort(tables);
		return tables;
	}
}
