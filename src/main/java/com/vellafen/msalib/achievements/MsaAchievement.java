/*
 * Holds one achievement's display data and, per target, three parallel arrays: the progress known
 * from the server, the progress added on the client since then, and the goal. Constructors and
 * setters copy incoming arrays, but the array getters return the internal arrays themselves.
 * updateProgress adds to the client-side addition and sets the completed flag once progress plus
 * addition reaches the goal on every target.
 */
package com.vellafen.msalib.achievements;

import com.vellafen.msalib.profile.MsaProfile;

/**
 * 
 * Achievement Model Class
 * 
 */

public class MsaAchievement {

	private String m_identifier;
	private String m_name;
	private String m_description;
	private String m_imageUrl;	
	private String m_category;
	private boolean m_completed;
	private boolean m_progressive;
	/**
	 * Indexed by target id minus one. It stays null when a constructor gets no progress values,
	 * for example a targetsNum of 0 in the first constructor.
	 */
	private int[] m_progress;
	private int[] m_addition; //client-side progress not yet included in m_progress
	private int[] m_target;
	/**
	 * Set from targetsNum, the progress length or the target length, depending on the constructor.
	 * The setters never change it, so it can differ from the array lengths after setProgresses or
	 * setTargets.
	 */
	private int m_targetsNum;
	private String m_customInfo;
	private boolean m_hidden;
	private MsaProfile m_player; //player to whom this achievement belongs to
	
	/**
	 * Allocates zero-filled arrays of targetsNum entries. A count of 0 or less leaves all three
	 * arrays null.
	 */
	public MsaAchievement(String identifier, int targetsNum){	
		m_identifier = identifier;
		m_targetsNum =targetsNum;
		if(targetsNum>0){
			m_progress = new int[targetsNum];
			m_addition = new int[targetsNum];
			m_target = new int[targetsNum];
		}
		m_targetsNum =targetsNum;
	}
	
	/**
	 * Builds the player-side view: progress is copied and a matching zero addition array is
	 * created, but no targets are set. The name becomes the empty string, while the description,
	 * image and category stay null.
	 */
	public MsaAchievement(String identifier, boolean completed, int[] progress, String custom_info){	
		m_identifier = identifier;
		m_completed = completed;
		m_customInfo = custom_info;
		m_name = "";
		if(progress != null && progress.length>0){
			m_progress = new int[progress.length];
			m_addition = new int[progress.length];
			for (int  i = 0; i < progress.length; i++) {
				m_progress[i] = progress[i];
			}
			m_targetsNum =progress.length;
		}
	}

	/**
	 * Progress and addition are copied together over the progress length, so addition must have at
	 * least as many entries. m_targetsNum follows the target length instead.
	 */
	public MsaAchievement(String identifier, String name, String description,
			String imageUrl, String category, boolean completed,
			boolean progressive, int[] progress, int[] addition, int[] target, String custom_info, boolean hidden) {
		super();
		m_identifier = identifier;
		m_name = name;
		m_description = description;
		m_imageUrl = imageUrl;
		m_category = category;
		m_completed = completed;
		m_progressive = progressive;
		m_hidden = hidden;
		m_customInfo = custom_info;

		if( progress != null && progress.length >0){
			m_progress = new int[progress.length];
			m_addition = new int[addition.length];

			for (int  i = 0; i < progress.length; i++) {
				m_progress[i] = progress[i];
				m_addition[i] = addition[i];
			}
		}	
	

		if(target != null && target.length>0){
			m_target = new int[target.length];
			for (int  i = 0; i < target.length; i++) {
				m_target[i] = target[i];
			}
			m_targetsNum =target.length;
		}
	}
	
	/*
	 * This constructor also stores the player to whom the achievement belongs
	 */
	public MsaAchievement(String identifier, String name, String description,
			String imageUrl, String category, boolean completed,
			boolean progressive, int[] progress, int[] addition, int[] target, 
			String custom_info, boolean hidden, long pid, String pName) {
		
		this(identifier,  name,  description,
				 imageUrl,  category,  completed,
				 progressive,  progress,  addition,  target, 
				  custom_info,  hidden);

		m_player = new MsaProfile(pid, pName);
	}

	public String getIdentifier() {
		return m_identifier;
	}

	public String getName() {
		return m_name;
	}

	public String getDescription() {
		return m_description;
	}

	public String getImageUrl() {
		return m_imageUrl;
	}

	public String getCategory() {
		return m_category;
	}

	public boolean getCompleted() {
		return m_completed;
	}

	public boolean getProgressive() {
		return m_progressive;
	}

	/**
	 * Returns the internal array, not a copy, so writes through it change this achievement.
	 */
	public int[] getProgress() {
		return m_progress;
	}
	
	public int getProgress(int targetId) {
		return m_progress[targetId];
	}

	public int[] getAddition(){		
		return m_addition;
	}
	
	public int getAddition(int targetId){		
		return m_addition[targetId];
	}

	public int[] getTarget() {
		return m_target;
	}

	public int getTarget(int targetId) {
		return m_target[targetId];
	}

	public int getTargetsNum() {
		return m_targetsNum;
	}

	public String getCustomInfo() {
		return m_customInfo;
	}

	public boolean getHidden() {
		return m_hidden;
	}

	public MsaProfile getPlayer(){
		return m_player;
	}
	
	public void setName(String name) {
		this.m_name = name;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public void setImageUrl(String imageUrl) {
		m_imageUrl = imageUrl;
	}

	public void setCategory(String category) {
		this.m_category = category;
	}

	public void setProgressive(boolean progressive) {
		this.m_progressive = progressive;
	}

	/**
	 * A null or empty array leaves the current progress unchanged.
	 */
	public void setProgresses(int[] progress) {
		if( progress != null && progress.length > 0){


			m_progress = new int[progress.length];
			for (int  i = 0; i < progress.length; i++) {
				m_progress[i] = progress[i];			
			}

		}
	}

	public void setTargets(int[] target) {
		if(target != null && target.length>0){
			m_target = new int[target.length];
			for (int  i = 0; i < target.length; i++) {
				m_target[i] = target[i];			
			}

		}
	}

	public void setHidden(boolean hidden) {
		this.m_hidden = hidden;
	}

	public void setPlayer(long pid, String pName){
		m_player = new MsaProfile(pid, pName);
	}
	
	public void setCustomInfo(String customInfo){
		m_customInfo = customInfo;
	}
	
	public void setAddition(int[] addition) {
		if( addition != null && addition.length > 0){

			m_addition = new int[addition.length];
			for (int  i = 0; i < addition.length; i++) {
				m_addition[i] = addition[i];			
			}
		}
	}
	
	public void unlock(){
		m_completed = true;
	}
	
	/*
	 *  This methods updates the progress only in the client side. It doesn't call the data manager
	 */
	public void updateProgress(int value, int targetId){
		// A missing progress array or a targetId past its length makes the call do nothing.
		if (m_progress != null && m_progress.length>targetId){
			m_addition[targetId] += value;
			
			// Completion is rechecked only when this target reaches its goal on a not yet
			// completed achievement. Example: progress {3,5}, target {5,5} and updateProgress(2,
			// 0) make addition {2,0}. Since 3+2 reaches 5 and no target is below its goal,
			// m_completed stays true.
			if(!m_completed && (m_addition[targetId] + m_progress[targetId])>=m_target[targetId])
			{				
				m_completed = true;
				for (int i = 0; i < m_progress.length; i++) {
					if ((m_addition[i] + m_progress[i])<m_target[i]) {
						m_completed = false;
						// Setting the index to the length ends the loop at the first target still
						// short of its goal.
						i = m_progress.length;//quit		
					}
				}
				
			}
		}
	}
}
