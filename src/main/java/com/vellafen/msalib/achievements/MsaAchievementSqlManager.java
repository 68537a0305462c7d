/*
 * Keeps achievements in two SQLite tables, one row per achievement and one row per (achievement,
 * target id) in achievementsProgress, and marks local changes dirty until they are confirmed. A
 * static block creates both tables when the class loads. All reads and writes go through the
 * static MsaSqlClient helpers, with statements built mostly by String.format and escapeString, and
 * with bind arguments in clearDirtyFlag. save(List) merges server data: items with a name rewrite
 * the definition, and items with an empty name merge player state without taking back dirty local
 * changes. save(Object, long) records local unlocks, progress and custom info as dirty,
 * clearDirtyFlag clears them once the sent state still matches, and load returns rows for sending
 * or display.
 */
package com.vellafen.msalib.achievements;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.data.MsaSqlClient;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The codes and the RESULT_ and RECORD_ constants used unqualified below come from the
 * MsaDataManager interface.
 */
public class MsaAchievementSqlManager implements MsaDataManager<MsaAchievement>
{
	/**
	 * The column order fixes the cursor indices both loaders read: 0 id_name to 4 category, 5
	 * completed, 6 progressive, 7 progression, 8 addition, 9 target, 10 custom_info and 11 hidden.
	 * The other selects on achievements keep the same order.
	 */
	public static final String SQL_SELECT_ACHIEVEMENTS =
		"SELECT `id_name`, `title`, `description`, `image`, `category`, `completed`, `progressive`, `progression`, `addition`, `target`, `custom_info`, `hidden` FROM achievements";
	
	/**
	 * load fills the %d with RECORD_DIRTY, so only rows with local changes that are not yet
	 * confirmed come back.
	 */
	public static final String SQL_SELECT_DIRTY_ACHIEVEMENTS =
		"SELECT `id_name`, `title`, `description`, `image`, `category`, `completed`, `progressive`, `progression`, `addition`, `target`, `custom_info`, `hidden` FROM achievements WHERE `dirty` = '%d'";
	
	/**
	 * Same dirty filter, narrowed to completed rows, for the recently-unlocked code of load.
	 */
	public static final String SQL_SELECT_RECENTLY_UNLOCKED_ACHIEVEMENTS =
		"SELECT `id_name`, `title`, `description`, `image`, `category`, `completed`, `progressive`, `progression`, `addition`, `target`, `custom_info`, `hidden` FROM achievements WHERE `dirty` = '%d' AND `completed` = 1";
	
	public static final String SQL_SELECT_ACHIEVEMENTS_WITH_PROGRESS =
		"SELECT `id_name`, `title`, `description`, `image`, `category`, `completed`, `progressive`, `progression`, `addition`, `target`, `custom_info`, `hidden` FROM achievements WHERE `completed` = 1 OR `addition` > 0 OR `custom_info` != \"\" OR `dirty` = \"%d\"";
	
	public static final String SQL_FIND_ACHIEVEMENT =
		"SELECT * FROM achievements WHERE `id_name`='%s'";
	
	/**
	 * A progress row is addressed by id_name plus its 1-based target_id. save looks a row up with
	 * this before choosing between update and insert.
	 */
	public static final String SQL_FIND_ACHIEVEMENT_PROGRESS =
		"SELECT * FROM  achievementsProgress WHERE `id_name`=\"%s\" AND `target_id`=\"%d\"";
	
	public static final String SQL_SELECT_ACHIEVEMENTS_PROGRESS = "SELECT `id_name`, `progress`, `addition`, `target`, `target_id` FROM achievementsProgress";
	
	public static final String SQL_SELECT_ACHIEVEMENTS_PROGRESS_FOR_ID = "SELECT `id_name`, `progress`, `addition`, `target`, `target_id` FROM achievementsProgress WHERE `id_name`=\"%s\"";
	
	public static final String SQL_SELECT_DIRTY_ACHIEVEMENTS_PROGRESS =
		"SELECT `id_name`, `progress`, `addition`, `target`, `target_id` FROM achievementsProgress WHERE `addition`>0";
	
	/**
	 * save passes 0 for progression, addition and target and RECORD_NOT_DIRTY for dirty, so a row
	 * that comes from the server starts clean.
	 */
	public static final String SQL_INSERT_ACHIEVEMENT = 
		"INSERT INTO achievements(`id_name`, `title`,`description`, `image`, `category`, `completed`, `progressive`, `progression`, `addition`, `target`,`custom_info`, `hidden`, `dirty`) "+
		"VALUES(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", '%d', '%d', %d, '%d', '%d', '%s', '%d', '%d')";
	
	/**
	 * Rewrites only the descriptive fields and flags, leaving completed, custom_info, progression,
	 * addition and dirty as the player left them.
	 */
	public static final String SQL_UPDATE_ACHIEVEMENT =
			"UPDATE achievements SET `title` = \"%s\", `description` = \"%s\", `image` = \"%s\", `category` = \"%s\",`progressive` = '%d', `hidden` = '%d' WHERE `id_name`=\"%s\"";
	
	/**
	 * Used when a definition brings targets: progress and addition start at 0 and only the target
	 * value is set.
	 */
	public static final String SQL_INSERT_ACHIEVEMENT_PROGRESS_AND_TARGET = "INSERT INTO achievementsProgress(`id_name`,`progress`,`addition`,`target`"
		+",`target_id`) VALUES(\"%s\",\"%d\",\"%d\",\"%d\",\"%d\")";
	
	/**
	 * Used for player progress on a target that has no row yet, so its target column stays unset.
	 */
	public static final String SQL_INSERT_ACHIEVEMENT_PROGRESS = "INSERT INTO achievementsProgress(`id_name`,`progress`,`addition`,`target_id`) VALUES(\"%s\",\"%d\",\"%d\",\"%d\")";
	
	public static final String SQL_DELETE_ACHIEVEMENTS_PROGRESS = 
		"DELETE FROM achievementsProgress";
	
	public static final String SQL_UPDATE_ACHIEVEMENT_TARGET = "UPDATE achievementsProgress SET `target`=\"%d\" WHERE `id_name`=\"%s\" AND `target_id`=\"%d\"";
	
	/**
	 * Writes progress and addition as given, replacing the stored addition rather than adding to
	 * it.
	 */
	public static final String SQL_UPDATE_ACHIEVEMENT_PROGRESS = "UPDATE achievementsProgress SET `progress`=\"%d\", `addition`=\"%d\" WHERE `id_name`=\"%s\" AND `target_id`=\"%d\"";
	
	public static final String SQL_DELETE_ACHIEVEMENTS =
		"DELETE FROM achievements";

	/**
	 * id_name is the only key in either table. achievementsProgress has none, so save keeps one
	 * row per (id_name, target_id) only by looking a row up before inserting.
	 */
	public static final String SQL_CREATE_ACHIEVEMENTS = "CREATE TABLE IF NOT EXISTS achievements(`id_name` TEXT PRIMARY KEY, "+
		"`title` TEXT NOT NULL, "+
		"`description` TEXT NOT NULL, "+
		"`image` TEXT NOT NULL, `category` TEXT NOT NULL, "+
		"`completed` INT NOT NULL, "+
		"`progressive` INT NOT NULL, `progression` INT, "+
		"`addition` INT,"+
		"`target` INT, "+
		"`custom_info` TEXT NOT NULL, "+
		"`hidden` INT NOT NULL, "+
		"`dirty` INT NOT NULL)";
	
	public static final String SQL_CREATE_ACHIEVEMENTS_PROGRESS = "CREATE TABLE IF NOT EXISTS achievementsProgress(`id_name` TEXT NOT NULL, "+
		"`progress` INT, "+
		"`addition` INT, " +
		"`target` INT, "+
		"`target_id` INT NOT NULL)";
	
	// a dirty row's unlock and custom info are not yet on the server: its state does not take them back
	public static final String SQL_UPDATE_PLAYER_ACHIEVEMENTS = "UPDATE achievements SET `completed` = MAX(`completed` * `dirty`, %d), `custom_info` = CASE `dirty` WHEN 1 THEN `custom_info` ELSE '%s' END WHERE `id_name` = \"%s\"";
	
	/**
	 * Sets completed and dirty together; save passes 1 and RECORD_DIRTY for an unlock.
	 */
	public static final String SQL_UNLOCK_ACHIEVEMENT = "UPDATE achievements SET `completed`=%d, `dirty`=%d WHERE `id_name` = '%s'";
	
	public static final String SQL_UPDATE_ACHIEVEMENT_CUSTOM_INFO = "UPDATE achievements SET `custom_info`='%s', `dirty`=%d WHERE `id_name` = \"%s\"";
	
	public static final String SQL_UPDATE_ACHIEVEMENT_PROGRESSION = "UPDATE achievements SET `addition`=%d, `dirty`=%d WHERE `id_name` = \"%s\"";
	
	// clean only while as sent: no addition left, and unlock and custom info unchanged (a
	// progressive one's completion comes from its progress)
	public static final String SQL_CLEAR_DIRTY_FLAG = "UPDATE achievements SET `addition`=%d, `dirty`=%d WHERE `id_name` = ? AND (`completed` = ? OR `progressive` = 1) AND `custom_info` = ? "
		+ "AND NOT EXISTS (SELECT 1 FROM achievementsProgress WHERE achievementsProgress.`id_name` = achievements.`id_name` AND achievementsProgress.`addition` > 0)";
	
	/**
	 * The sent addition is subtracted and floored at the %d value, which clearDirtyFlag passes as
	 * 0. Example: stored 5 and sent 3 leaves 2, which keeps the parent achievement dirty through
	 * the NOT EXISTS check; sent 5 leaves 0.
	 */
	public static final String SQL_CLEAR_DIRTY_FLAG_ACHIEVEMENTS_PROGRESS ="UPDATE achievementsProgress SET `addition`=MAX(`addition` - ?, %d) WHERE `id_name` = ? AND `target_id` = ?";
	
	/**
	 * Runs once when the class loads, before any method can touch the tables. The tableExists
	 * check must come before the CREATE statements, which would otherwise make the table exist. On
	 * a fresh database it zeroes the achievements timestamp and sets firstDefaultProfileCreated on
	 * the profile manager.
	 */
	static
	{
		// A missing progress table means a fresh database: force a full achievements resync
		if (!MsaSqlClient.getInstance(false).tableExists("achievementsProgress"))
		{
			MsaProfileManager.getInstance().setTimeStampAchievements(0L);
			MsaProfileManager.getInstance().firstDefaultProfileCreated = true;
		}
		
		// A SQLiteException is only printed. A NullPointerException from the call with false is
		// retried once with the flag set to true, and a failure in that retry is not caught.
		try
		{
			MsaSqlClient.executeSqlStatement(SQL_CREATE_ACHIEVEMENTS, false);
		}
		catch(SQLiteException ex)
		{
			ex.printStackTrace();
		}
		catch(NullPointerException ex)
		{
			MsaSqlClient.executeSqlStatement(SQL_CREATE_ACHIEVEMENTS, true);
		}
		
		try
		{
			MsaSqlClient.executeSqlStatement(SQL_CREATE_ACHIEVEMENTS_PROGRESS, false);
		}
		catch(SQLiteException ex)
		{
			ex.printStackTrace();
		}
		catch(NullPointerException ex)
		{
			MsaSqlClient.executeSqlStatement(SQL_CREATE_ACHIEVEMENTS_PROGRESS, true);
		}
	}
	
	/**
	 * Ignores filter and returns every achievement with its per-target arrays. It returns null
	 * only when the query gives no cursor, and an empty list when the table is empty. The
	 * progression, addition and target columns of the achievements row are not read; an
	 * achievement with no progress rows gets null arrays.
	 */
	public List<MsaAchievement> loadAll(Object filter)
	{
		List<MsaAchievement> achievementsList = new ArrayList<MsaAchievement>();
		
		Cursor c = MsaSqlClient.execSql(SQL_SELECT_ACHIEVEMENTS);
		
		if (c == null)
			achievementsList = null;
		else
		{
			if (c.moveToFirst())
			{				
				do
				{
					String identifier = c.getString(0);
					String name = c.getString(1);
					String description = c.getString(2);
					String image = c.getString(3);
					String category = c.getString(4);
					boolean completed = c.getInt(5) != 0;
					boolean progressive = c.getInt(6) != 0;
					String custom_info = c.getString(10);
					boolean hidden = c.getInt(11) != 0;
					
					int[] progress = null;
					int[] addition = null;
					int[] target = null;
					
					Cursor cProgress = MsaSqlClient.execSql(String.format(MsaAchievementSqlManager.SQL_SELECT_ACHIEVEMENTS_PROGRESS_FOR_ID,MsaSqlClient.escapeString(identifier)));
					
					if (cProgress != null)
					{
						if (cProgress.moveToFirst())
						{
							// Example: rows with target ids 1 and 3 give a count of 2 but a
							// highest id of 3, so arrays of length 3 are made and index 1 stays 0.
							int progressSize = cProgress.getCount();
							
							// target ids are 1-based and may leave gaps, so size by the highest id
							do
							{
								int currTarget = cProgress.getInt(4);
								
								if (currTarget > progressSize)
									progressSize = currTarget;
								
								cProgress.moveToNext();
							}
							while(!cProgress.isAfterLast());
							
							cProgress.moveToFirst();
							
							progress = new int[progressSize];
							addition = new int[progressSize];
							target = new int[progressSize];
							
							do
							{
								int targetId = cProgress.getInt(4);
								
								// Each row lands at index targetId-1, so every stored target_id
								// must be at least 1.
								progress[targetId-1] = cProgress.getInt(1);
								addition[targetId-1] = cProgress.getInt(2);
								target[targetId-1] = cProgress.getInt(3);
								
								cProgress.moveToNext();
							}
							while(!cProgress.isAfterLast());
						}
						
						cProgress.close();
					}
					
					MsaAchievement achievement = new MsaAchievement(identifier, name, description, image, category, completed, progressive, progress, addition, target, custom_info, hidden);
					achievementsList.add(achievement);

					c.moveToNext();
				}
				while(!c.isAfterLast());
			}
			
			c.close();
		}
		
		return achievementsList;
	}
	
	/**
	 * Picks one query by code; the recently-unlocked and with-progress codes take precedence over
	 * dirty. Unlike loadAll, it returns null both when there is no cursor and when the query
	 * yields no rows. Only progressive achievements read progress rows; the others get null
	 * arrays.
	 */
	public List<MsaAchievement> load(Object filter, long code, boolean dirty)
	{
		List<MsaAchievement> achievementsList = new ArrayList<MsaAchievement>();
		
		Cursor c = null;
		
		if (code == GET_RECENTLY_UNLOCKED_ACHIEVEMENTS)
			c = MsaSqlClient.execSql(String.format(Locale.US, MsaAchievementSqlManager.SQL_SELECT_RECENTLY_UNLOCKED_ACHIEVEMENTS,RECORD_DIRTY));
		else if (code == GET_ALL_ACHIEVEMENTS_WITH_PROGRESS)
			c = MsaSqlClient.execSql(MsaAchievementSqlManager.SQL_SELECT_ACHIEVEMENTS);
		else if (dirty)
			c = MsaSqlClient.execSql(String.format(Locale.US, MsaAchievementSqlManager.SQL_SELECT_DIRTY_ACHIEVEMENTS,RECORD_DIRTY));
		else
			c = MsaSqlClient.execSql(MsaAchievementSqlManager.SQL_SELECT_ACHIEVEMENTS);
		
		if (c == null)
		{
			achievementsList = null;
		}
		else if (c.moveToFirst())
		{
			do
			{
				String identifier = c.getString(0);
				String name = c.getString(1);
				String description = c.getString(2);
				String image = c.getString(3);
				String category = c.getString(4);
				boolean completed = c.getInt(5) != 0;
				boolean progressive = c.getInt(6) != 0;
				// progression, addition and target from the achievements row are used only as the
				// one-target fallback below.
				int progression = c.getInt(7);
				int addition = c.getInt(8);
				int target = c.getInt(9);
				String custom_info = c.getString(10);
				boolean hidden = c.getInt(11) != 0;
				
				int[] progress = null;
				int[] additionArray = null;
				int[] targetArray = null;
				
				boolean incompleteWithProgress = false;
				
				if (progressive)
				{
					Cursor cProgress = MsaSqlClient.execSql(String.format(MsaAchievementSqlManager.SQL_SELECT_ACHIEVEMENTS_PROGRESS_FOR_ID,MsaSqlClient.escapeString(identifier)));
					
					if (cProgress != null)
					{
						if (cProgress.moveToFirst())
						{
							int progressSize = cProgress.getCount();
							
							// target ids are 1-based and may leave gaps, so size by the highest id
							do
							{
								int currTarget = cProgress.getInt(4);
								
								if (currTarget > progressSize)
									progressSize = currTarget;
								
								cProgress.moveToNext();
							}
							while(!cProgress.isAfterLast());
							
							cProgress.moveToFirst();
							
							progress = new int[progressSize];
							additionArray = new int[progressSize];
							targetArray = new int[progressSize];
							
							do
							{
								int targetId = cProgress.getInt(4);
								
								progress[targetId-1] = cProgress.getInt(1);
								additionArray[targetId-1] = cProgress.getInt(2);
								targetArray[targetId-1] = cProgress.getInt(3);
								
								// A positive progress or a pending addition on any target is
								// enough to keep the achievement when loading with progress.
								if (additionArray[targetId-1] > 0 || progress[targetId-1] > 0)
									incompleteWithProgress = true;
								
								cProgress.moveToNext();
							}
							while(!cProgress.isAfterLast());
						}
						else if (dirty)
						{
							progress = new int[] {progression};
							additionArray = new int[] {addition};
							targetArray = new int[] {target};
						}
						
						cProgress.close();
					}
				}
			
				// Only the with-progress code filters rows. It keeps achievements that are completed, carry
				// non-empty custom info, or have some target progress. Every other code keeps all
				// the rows the query returned.
				if (code != GET_ALL_ACHIEVEMENTS_WITH_PROGRESS || completed || (custom_info != null && custom_info.length() > 0) || incompleteWithProgress)
				{
					MsaAchievement achievement = new MsaAchievement(identifier, name, description, image, category, completed, progressive, progress, additionArray, targetArray, custom_info, hidden);
					achievementsList.add(achievement);
				}
				
				c.moveToNext();
			}
			while(!c.isAfterLast());
			
			c.close();
		}
		else
		{
			c.close();
			achievementsList = null;
		}
		
		return achievementsList;
	}
	
	/**
	 * Merges a list from the server inside one transaction and returns RESULT_OK for null or empty
	 * input. A null cursor returns RESULT_ERROR at once, and a SQLException returns it after
	 * logging in debug mode only. In both cases endTransaction runs without
	 * setTransactionSuccessfull having been reached.
	 */
	public int save(List<MsaAchievement> items)
	{
		if (items == null || items.size() == 0)
			return RESULT_OK;
		
		MsaSqlClient.beginTransaction();
		
		try
		{
			for (MsaAchievement achievement : items)
			{					
				// An empty name marks player state only (completion, custom info, progress)
				if (achievement.getName().length() == 0)
				{
					int completed = achievement.getCompleted() ? 1 : 0;
					
					// Example of the merge: with dirty 1 and completed 1, MAX(1*1, 0) stays 1 even
					// when the server sends 0; with dirty 0, MAX(0, x) takes the server value x.
					// Custom info follows the same rule through its CASE.
					String sql = String.format(Locale.US, SQL_UPDATE_PLAYER_ACHIEVEMENTS, completed, MsaSqlClient.escapeString(achievement.getCustomInfo()), MsaSqlClient.escapeString(achievement.getIdentifier()));
					Cursor c = MsaSqlClient.execSql(sql);
					
					if (c == null)
						return RESULT_ERROR;
					
					c.moveToFirst();
					
					c.close();
					
					// If no achievements row has this id, the update above changes nothing, while
					// the loop below may still insert progress rows.
					int[] progresses = achievement.getProgress();
					
					if (progresses != null && progresses.length > 0)
					{
						for (int i = 0;i < progresses.length; ++i)
						{
							// Only targets with positive progress are written, and a zero entry
							// leaves any stored row as it is. Index i maps to target_id i+1.
							if (progresses[i] > 0)
							{
								Cursor cProgress = MsaSqlClient.execSql(String.format(Locale.US, SQL_FIND_ACHIEVEMENT_PROGRESS, MsaSqlClient.escapeString(achievement.getIdentifier()), i+1));
								
								if (cProgress == null)
									return RESULT_ERROR;
								
								if (cProgress.moveToFirst())
								{
									int progressValue = 0;
									int additionValue = 0;
									
									// The progress length is rechecked here. The server's
									// progress holds no addition made here and not yet sent, so
									// the stored addition stays.
									if (achievement.getProgress() != null && achievement.getProgress().length > i)
										progressValue = achievement.getProgress()[i];
									
									additionValue = cProgress.getInt(cProgress.getColumnIndex("addition"));
									
									sql = String.format(Locale.US, SQL_UPDATE_ACHIEVEMENT_PROGRESS, progressValue, additionValue, MsaSqlClient.escapeString(achievement.getIdentifier()), i+1);
								}
								else
								{
									// A new row takes both progress and addition from the item,
									// each 0 when its array is shorter than i+1.
									int progressValue = 0;
									int additionValue = 0;
									
									if (achievement.getProgress() != null && achievement.getProgress().length > i)
										progressValue = achievement.getProgress()[i];
									
									if (achievement.getAddition() != null && achievement.getAddition().length > i)
										additionValue = achievement.getAddition()[i];
									
									sql = String.format(Locale.US, SQL_INSERT_ACHIEVEMENT_PROGRESS, MsaSqlClient.escapeString(achievement.getIdentifier()), progressValue, additionValue, i+1);
								}
								
								cProgress.close();
								
								MsaSqlClient.executeSqlStatement(sql, false);
							}
						}
					}
				}
				else
				{
					// completed is used only for a newly inserted row; an existing row keeps its
					// completion and dirty state.
					int completed = achievement.getCompleted() ? 1 : 0;
					int progressive = achievement.getProgressive() ? 1 : 0;
					int hidden = achievement.getHidden() ? 1 : 0;
					
					String sql = String.format(SQL_FIND_ACHIEVEMENT, MsaSqlClient.escapeString(achievement.getIdentifier()));
					Cursor c = MsaSqlClient.execSql(sql);
					
					if (c == null)
						return RESULT_ERROR;
					
					// An existing definition is updated in place. For a progressive one, each
					// target i is then updated or inserted as target_id i+1, and existing rows
					// keep their progress and addition. Rows for targets beyond the new array
					// length are left untouched.
					if (c.moveToFirst())
					{
						sql = String.format(Locale.US, SQL_UPDATE_ACHIEVEMENT, MsaSqlClient.escapeString(achievement.getName()), MsaSqlClient.escapeString(achievement.getDescription()), MsaSqlClient.escapeString(achievement.getImageUrl()), MsaSqlClient.escapeString(achievement.getCategory()), progressive, hidden, MsaSqlClient.escapeString(achievement.getIdentifier()));
						
						if (achievement.getProgressive())
						{
							MsaSqlClient.executeSqlStatement(sql, false);
							int[] target = achievement.getTarget();
							
							if (target != null && target.length > 0)
							{			
								for (int i = 0;i < target.length; ++i)
								{
									Cursor cProgress = MsaSqlClient.execSql(String.format(Locale.US, SQL_FIND_ACHIEVEMENT_PROGRESS, MsaSqlClient.escapeString(achievement.getIdentifier()), i+1));
									
									if (cProgress == null)
										return RESULT_ERROR;
									
									if (cProgress.moveToFirst())
										sql = String.format(Locale.US, SQL_UPDATE_ACHIEVEMENT_TARGET, achievement.getTarget()[i], MsaSqlClient.escapeString(achievement.getIdentifier()), i+1);
									else
										sql = String.format(Locale.US, SQL_INSERT_ACHIEVEMENT_PROGRESS_AND_TARGET, MsaSqlClient.escapeString(achievement.getIdentifier()), 0, 0, achievement.getTarget()[i], i+1);
									
									cProgress.close();
									MsaSqlClient.executeSqlStatement(sql, false);
								}
							}
						}
						else 
							MsaSqlClient.executeSqlStatement(sql, false);
					}
					else
					{
						// A new definition starts clean, with completed and custom info taken from
						// the item. Progressive targets get fresh rows with zero progress and
						// addition.
						int dirty = RECORD_NOT_DIRTY;
						
						sql = String.format(Locale.US, SQL_INSERT_ACHIEVEMENT, MsaSqlClient.escapeString(achievement.getIdentifier()), MsaSqlClient.escapeString(achievement.getName()), MsaSqlClient.escapeString(achievement.getDescription()), MsaSqlClient.escapeString(achievement.getImageUrl()), MsaSqlClient.escapeString(achievement.getCategory()), completed, progressive, 0, 0, 0, MsaSqlClient.escapeString(achievement.getCustomInfo()), hidden, dirty);
						
						if (achievement.getProgressive())
						{
							MsaSqlClient.executeSqlStatement(sql, false);
							int[] target = achievement.getTarget();
							
							if (target != null && target.length > 0)
							{
								for (int i = 0;i < target.length; ++i)
								{
									sql = String.format(Locale.US, SQL_INSERT_ACHIEVEMENT_PROGRESS_AND_TARGET, MsaSqlClient.escapeString(achievement.getIdentifier()), 0, 0, achievement.getTarget()[i], i+1);
									MsaSqlClient.executeSqlStatement(sql, false);
								}
							}
						}
						else
							MsaSqlClient.executeSqlStatement(sql, false);
					}
					
					c.close();
				}
				
			}
			MsaSqlClient.setTransactionSuccessfull();
		}
		catch (SQLException exception)
		{
			if (MsaLib.getDebugMode())
				Log.i("msalib", exception.getMessage());
			
			return RESULT_ERROR;
		}
		finally
		{
			MsaSqlClient.endTransaction();
		}
		
		return RESULT_OK;
	}
	/**
	 * Records one local change on an achievement as dirty, choosing the statement by code; an
	 * unknown code changes nothing and returns RESULT_OK. A null cursor returns RESULT_ERROR. No
	 * transaction is opened here, so this method does not undo earlier statements of the same
	 * call.
	 */
	public int save(Object item, long code)
	{
		MsaAchievement achievement = (MsaAchievement)item;
		
		Cursor c = null;
		String sql = "";
		
		switch ((int)code)
		{
		// unlock achievement
		case UNLOCK_ACHIEVEMENT:
			sql = String.format(Locale.US, MsaAchievementSqlManager.SQL_UNLOCK_ACHIEVEMENT, 1, RECORD_DIRTY, MsaSqlClient.escapeString(achievement.getIdentifier()));
			c = MsaSqlClient.execSql(sql);
			
			if (c != null)
			{
				c.moveToFirst();
				
				c.close();
			}
			else
				return RESULT_ERROR;	
			
			break;
		// achievement progressed
		case UPDATE_ACHIEVEMENT_PROGRESS:
			// Only targets with a positive addition are written, with progress read at the same
			// index, so getProgress must be at least as long as getAddition. Example: addition {0,
			// 2} with progress {4, 7} updates only target 2, to progress 7 and addition 2. A null
			// or empty addition array writes nothing, not even the dirty flag.
			int[] addition = achievement.getAddition();
			
			if (addition != null && addition.length > 0)
			{
				for (int i = 0;i < addition.length; ++i)
				{
					if (addition[i] > 0)
					{
						sql = String.format(Locale.US, MsaAchievementSqlManager.SQL_UPDATE_ACHIEVEMENT_PROGRESS, achievement.getProgress()[i], addition[i], MsaSqlClient.escapeString(achievement.getIdentifier()), i+1);
						c = MsaSqlClient.execSql(sql);
						
						if (c != null)
						{
							c.moveToFirst();
							
							c.close();
						}
						else
							return RESULT_ERROR;
					}
				}
				
				// After the targets, the row-level addition goes to 0 and the row is marked dirty,
				// so a dirty load picks it up with its progress rows.
				sql = String.format(Locale.US, MsaAchievementSqlManager.SQL_UPDATE_ACHIEVEMENT_PROGRESSION, 0, RECORD_DIRTY, MsaSqlClient.escapeString(achievement.getIdentifier()));
				c = MsaSqlClient.execSql(sql);
				
				if (c != null)
				{
					c.moveToFirst();
					
					c.close();
				}
				else
					return RESULT_ERROR;
			}
			
			break;
		// update custom info
		case UPDATE_ACHIEVEMENT_CUSTOM_INFO:
			// Replaces custom info and marks the row dirty. clearDirtyFlag later clears it only if
			// the stored text still equals the sent text.
			sql = String.format(Locale.US, MsaAchievementSqlManager.SQL_UPDATE_ACHIEVEMENT_CUSTOM_INFO, MsaSqlClient.escapeString(achievement.getCustomInfo()), RECORD_DIRTY, MsaSqlClient.escapeString(achievement.getIdentifier()));
			c = MsaSqlClient.execSql(sql);
			
			if (c != null)
			{
				c.moveToFirst();
				
				c.close();
			}
			else
				return RESULT_ERROR;
			
			break;
		}
		
		return RESULT_OK;
	}
	
	/**
	 * The filter is the list of the achievements that were sent (or null). Takes the sent
	 * additions off their progress rows, then clears addition and dirty on each achievement that
	 * is still as it was sent.
	 */
	@SuppressWarnings("unchecked")
	public void clearDirtyFlag(Object filter)
	{
		// Progress rows are reduced first so the NOT EXISTS test in SQL_CLEAR_DIRTY_FLAG sees the
		// new additions. In the other order, an achievement would stay dirty even after a full
		// send. A null filter does nothing.
		for (int s = 0; filter != null && s < ((List<MsaAchievement>)filter).size(); s++)
		{
			MsaAchievement sent = ((List<MsaAchievement>)filter).get(s);
			int[] additions = sent.getAddition();
			
			for (int i = 0; additions != null && i < additions.length; i++)
			{
				String sql = String.format(Locale.US, SQL_CLEAR_DIRTY_FLAG_ACHIEVEMENTS_PROGRESS, 0);
				// Bind arguments carry the sent addition, the id and target id i+1. A null cursor
				// is skipped without any error result.
				Cursor c = MsaSqlClient.execSql(sql, new String[] { String.valueOf(additions[i]), sent.getIdentifier(), String.valueOf(i + 1) });
				
				if (c != null)
				{
					c.moveToFirst();
					c.close();
				}
			}
			
			// Both placeholders are 0, so SQL_CLEAR_DIRTY_FLAG becomes "SET addition=0, dirty=0"
			// for this achievement.
			String sql = String.format(Locale.US, SQL_CLEAR_DIRTY_FLAG, 0, RECORD_NOT_DIRTY);
			// A row that changed after sending fails the WHERE test and stays dirty. Example: sent
			// with completed 0 but unlocked since, so stored 1; completed = 0 fails and, unless
			// the achievement is progressive, the unlock stays pending for the next send.
			Cursor c = MsaSqlClient.execSql(sql, new String[] { sent.getIdentifier(), sent.getCompleted() ? "1" : "0", sent.getCustomInfo() });
			
			if (c != null)
			{
				c.moveToFirst();
				c.close();
			}
		}
	}
	
	/**
	 * Empties achievements, then achievementsProgress; the progress delete runs only when the
	 * first statement gives a cursor. The tables themselves remain.
	 */
	public void deleteData()
	{
		String sql = String.format(MsaAchievementSqlManager.SQL_DELETE_ACHIEVEMENTS);
		
		Cursor c = MsaSqlClient.execSql(sql);
		
		if (c != null)
		{
			c.moveToFirst();
			c.close();
			
			sql = String.format(MsaAchievementSqlManager.SQL_DELETE_ACHIEVEMENTS_PROGRESS);
			
			c = MsaSqlClient.execSql(sql);
			
			if (c != null)
			{
				c.moveToFirst();
				c.close();
			}
		}
	}
	
	/**
	 * Not supported here: calling it throws UnsupportedOperationException.
	 */
	public List<MsaAchievement> loadFromAggregateResponse(String response, Object filter)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported here: calling it throws UnsupportedOperationException.
	 */
	public void initApiCalls()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Not supported here: calling it throws UnsupportedOperationException.
	 */
	public void addToSavingQueue(List<MsaAchievement> items)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Always returns null; this class keeps no list of recently updated items.
	 */
	public List<MsaAchievement> getRecentlyUpdatedItems()
	{
		return null;
	}
	
}
