package options;

/**
 * Used to pass view options such as 'enabled' and 'visible'.
 */
public class ViewOptions {
	
	/**
	 * All three flags stay false when the no-argument constructor is used; only the full
	 * constructor sets them.
	 */
	private boolean enabled;
	private boolean visible;
	private boolean locked;

	/**
	 * Default constructor.
	 */
	public ViewOptions() {
		
	}
	
	/**
	 * Create a new ViewOptions object.
	 * 
	 * @param enabled Whether view component should be enabled.
	 * @param visible Whether view component should be visible.
	 * @param locked Whether view component should be locked.
	 */
	public ViewOptions(boolean enabled, boolean visible, boolean locked) {
		super();
		this.enabled = enabled;
		this.visible = visible;
		this.locked = locked;
	}


}
