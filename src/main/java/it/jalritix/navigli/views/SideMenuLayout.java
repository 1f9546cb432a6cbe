/*
 * Hosts the app's side menu inside a SlidingPaneLayout: buildLayout inflates the menu into this
 * layout, finds its items and gives each a click handler that first closes the pane and only then
 * runs the item's action, by way of closeAndThen. closeAndThen swaps in a one-shot slide listener
 * that forwards to defaultPanelSliderListener, runs the action on close and then restores the
 * default listener. That default listener keeps currentState up to date, and the touch overrides
 * read it to pass touches straight to a child while the pane is closed. setState switches the menu
 * between its logged-in and logged-out views.
 */
package it.jalritix.navigli.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalritix.navigli.InfoActivity;
import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.UserEntity;
import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.utils.NavigliIoUtils;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.utils.Utils;

public class SideMenuLayout extends SlidingPaneLayout implements ISideMenu
{	
	private static final String TAG = SideMenuLayout.class.getName();
	/**
	 * Called with true after a login from the menu and with false after a logout; buildLayout sets
	 * it to a listener that shows home, so a later setLogoutClickedListener call replaces that
	 * one.
	 */
	private OnLoginStatusChangedListener onLogoutExternalListener;

	/**
	 * Not attached directly: setListener wraps it, so the pane closes before getPaths runs, and
	 * getPaths itself goes through closeAndThen again.
	 */
	private View.OnClickListener onEsploraPercorsiClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			getPaths(Filter.None);
		}
	};
	
	/**
	 * Checks login at click time; when nobody is logged in, the need-login dialog is shown after
	 * the pane has closed, because setListener wraps this listener too.
	 */
	private View.OnClickListener onMieiPercorsiClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (UserProfileService.getInstance().isAnyoneLogged())
				getPaths(Filter.PathsMine);
			else
				needLoginDialog.show();
		}
	};
	
	/**
	 * Keeps currentState in step with the pane; closeAndThen's temporary listener forwards to it,
	 * so the state stays right while that listener is installed.
	 */
	private SlidingPaneLayout.PanelSlideListener defaultPanelSliderListener = new SlidingPaneLayout.PanelSlideListener()
	{
		@Override
		public void onPanelSlide(View panel, float slideOffset)
		{
			currentState = State.Transient;
		}

		@Override
		public void onPanelOpened(View panel)
		{
			currentState = State.Open;			
		}

		@Override
		public void onPanelClosed(View panel)
		{
			// Resets the login view through clear() and hides the keyboard each time the pane
			// finishes closing.
			unloggedView.clear();
			ViewUtils.hideSoftInputFromWindow(getContext(), SideMenuLayout.this);
			currentState = State.Closed;
		}
	};
	
	/**
	 * Holds what ViewUtils.inflateLayout returns; it inflates with attachToRoot true, so
	 * LayoutInflater returns the parent, which makes this field this layout itself and its lookups
	 * search the whole layout.
	 */
	private View menu;
	private LoginView unloggedView;
	private View loggedView;
	private View homeView;
	private View logoutView;
	/**
	 * The field initializer only builds the wrapper, so it is safe to run before buildLayout; the
	 * info activity starts only after the pane has closed.
	 */
	private View.OnClickListener onCreditClicked = wrapCloseAndThenInClickListener(new OnClosedAction()
	{
		@Override
		public void onClosed()
		{
			Context context = getContext();
			Intent intent = new Intent(context, InfoActivity.class);
			Utils.startActivityWithTransition(context, intent);
		}
	});
	
	private NeedLoginDialog needLoginDialog;

	public SideMenuLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		buildLayout();
	}

	public SideMenuLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		buildLayout();
	}

	public SideMenuLayout(Context context)
	{
		super(context);
		buildLayout();
	}
	
	/**
	 * Starts null, so the first setState call from buildLayout always applies its branch.
	 */
	private ISideMenu.MenuState state;
	private ISideMenu.IPageChanger pageChanger;
	/**
	 * Open, Transient (while sliding) or Closed; set only by buildLayout and
	 * defaultPanelSliderListener, and the touch overrides branch on it.
	 */
	private State currentState;
	
	private enum State{
		Open, Transient, Closed
	}
	
	/**
	 * In edit mode this returns at once so layout previews never reach the user service, and all
	 * view fields stay null. currentState is set to Closed before the default slide listener is
	 * installed, and the logged or unlogged view is chosen from the current user before any
	 * listener can fire.
	 */
	private void buildLayout()
	{
		if (isInEditMode())
			return;

		needLoginDialog = new NeedLoginDialog(getContext(), this);
		
		menu = ViewUtils.inflateLayout(getContext(), this, R.layout.side_menu);
		unloggedView = (LoginView)menu.findViewById(R.id.side_menu_unlogged);
		loggedView = menu.findViewById(R.id.side_menu_logged);
		setListener(R.id.side_menu_navigare, getShowPageOnClickListener("navigare"));
		setListener(R.id.side_menu_esplora, onEsploraPercorsiClicked);
		
		homeView = menu.findViewById(R.id.side_menu_home);
		
		setListener(R.id.side_menu_miei_percorsi, onMieiPercorsiClicked);
		setListener(R.id.side_menu_navigli, getShowPageOnClickListener("navigli"));
		setListener(R.id.side_menu_scoprire, getShowPageOnClickListener("scoprire"));
		setListener(R.id.side_menu_vivere, getShowPageOnClickListener("vivere"));
		setListener(R.id.side_menu_credit, onCreditClicked);
		logoutView = menu.findViewById(R.id.side_menu_logout);
		setListener(R.id.side_menu_eventi, getShowPageOnClickListener("eventi"));
		
		currentState = State.Closed;
		
		setPanelSlideListener(defaultPanelSliderListener);
		
		if (UserProfileService.getInstance().getLoggedInUser() == null)
		{
			setState(ISideMenu.MenuState.Unlogged);
		}
		else 
		{
			setState(ISideMenu.MenuState.Logged);
		}
		
		unloggedView.setOnLoginListener(new LoginView.OnLoginListener()
		{
			

			@Override
			public void onLogin()
			{
				// After a successful login the pane closes first; only then is the logged view
				// shown and the external listener told true.
				closeAndThen(new OnClosedAction()
				{
					@Override
					public void onClosed()
					{
						setState(ISideMenu.MenuState.Logged);
						
						if (onLogoutExternalListener != null)
							onLogoutExternalListener.onLoginStatusChanged(true);
					}
				});
			}
		});
		
		// Logout also waits for the pane to close, then logs out, shows the unlogged view and
		// tells the listener false.
		logoutView.setOnClickListener(wrapCloseAndThenInClickListener(new OnClosedAction()
		{			
			@Override
			public void onClosed()
			{
				UserProfileService.getInstance().logout(); 

				setState(ISideMenu.MenuState.Unlogged);

				if (onLogoutExternalListener != null)
					onLogoutExternalListener.onLoginStatusChanged(false);
			}
		}));
		
		setHomeClickedListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new ShowActivityAction(getContext()).beginShowHome();
			}
		});
		
		// Installed as the default status listener; because onLoginStatusChanged is called on both
		// login and logout, either change goes back to the home screen.
		setLogoutClickedListener(new OnLoginStatusChangedListener()
		{
			@Override
			public void onLoginStatusChanged(boolean logged)
			{
				new ShowActivityAction(getContext()).beginShowHome();
			}
		});

		unloggedView.setOnNeedHelpClickListener(wrapCloseAndThenInClickListener(new OnClosedAction()
		{
			@Override
			public void onClosed()
			{
				new ShowActivityAction(getContext()).beginShowHelp();
			}
		}));
	}
	
	/**
	 * Adapts an OnClosedAction to a click listener, so every click runs the action through
	 * closeAndThen.
	 */
	private View.OnClickListener wrapCloseAndThenInClickListener(final OnClosedAction onClosed)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeAndThen(onClosed);
			}
		};
	}
	
	public interface OnClosedAction
	{
		void onClosed();
	};
	
	/**
	 * The temporary listener is set before close() so the close callback cannot be missed. Its
	 * onPanelClosed still calls the default listener first, so currentState and the cleanup stay
	 * right, then runs the action and puts the default listener back.
	 */
	public void closeAndThen(final OnClosedAction action)
	{
		setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener()
		{
			@Override
			public void onPanelSlide(View panel, float slideOffset)
			{
				defaultPanelSliderListener.onPanelSlide(panel, slideOffset);
			}

			@Override
			public void onPanelOpened(View panel)
			{
				defaultPanelSliderListener.onPanelOpened(panel);
			}

			@Override
			public void onPanelClosed(View panel)
			{
				defaultPanelSliderListener.onPanelClosed(panel);
				action.onClosed();
				setPanelSlideListener(defaultPanelSliderListener);
			}
		});
		
		// the pane was already closed: run the action right away
		if (!close())
		{
			// Restoring the default listener here matters: otherwise the temporary one would run
			// the action again on the next close.
			action.onClosed();
			setPanelSlideListener(defaultPanelSliderListener);
		}
	}
	
	@Override
	public void setHomeClickedListener(final OnClickListener listener)
	{
		// Clicks on the home item close the pane first and then pass homeView to the given
		// listener.
		homeView.setOnClickListener(wrapCloseAndThenInClickListener(new OnClosedAction()
		{
			@Override
			public void onClosed()
			{
				listener.onClick(homeView);
			}
		}));
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean result;

		// While the pane is closed SlidingPaneLayout never sees the gesture: each event goes
		// straight to the child at index 1 and the gesture is claimed, so the rest of it arrives
		// in onTouchEvent. A closed pane therefore cannot be dragged open; only open() opens it.
		if (currentState != State.Closed)
			result = super.onInterceptTouchEvent(event);
		else
		{
			View child =  getChildAt(1);
			child.dispatchTouchEvent(event);
			result = true;
		}

		return result;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result;
		
		// Counterpart of onInterceptTouchEvent: while closed, the rest of the claimed gesture is
		// forwarded to the child at index 1 and reported as handled.
		if (currentState != State.Closed)
			result = super.onTouchEvent(event);
		else
		{
			View child =  getChildAt(1);
			// The down event already reached the content from onInterceptTouchEvent.
			if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
				child.dispatchTouchEvent(event);
			result = true;
		}

		return result;
	}
	
	@Override
	public boolean open()
	{
		// Hides the keyboard before sliding open; the result is openPane's.
		ViewUtils.hideSoftInputFromWindow(getContext(), this);
		return openPane();
	}

	@Override
	public boolean close()
	{
		return closePane();
	}

	@Override
	public void setToggle(int toggleId)
	{
		// Looks the id up inside this layout, not in the activity; an id that is not found reaches
		// the null check below.
		setToggle(findViewById(toggleId));
	}

	@Override
	public void setToggle(View toggle)
	{
		if (toggle == null)
			throw new NullPointerException("The toggle button must be non-null.");
		
		// Each click flips the pane based on isOpen().
		toggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isOpen())
				{
					close();
				}
				else
				{
					open();
				}
			}
		});
	}

	@Override
	public void setState(MenuState state)
	{
		// Does nothing when the state is unchanged. Logged needs a logged-in user, since its name
		// and thumbnail are read from UserProfileService; Unlogged hides the logout item with
		// INVISIBLE so it keeps its space, while the logged view is GONE. Any other MenuState
		// value throws.
		if (this.state != state)
		{
			this.state = state;
			switch(this.state)
			{
				case Logged:
				{
					logoutView.setVisibility(View.VISIBLE);
					unloggedView.setVisibility(View.GONE);
					loggedView.setVisibility(View.VISIBLE);
					
					UserEntity user = UserProfileService.getInstance().getLoggedInUser();
					
					ImageView imageView = (ImageView)menu.findViewById(R.id.side_menu_logged_image);
					TextView textView = (TextView)menu.findViewById(R.id.side_menu_logged_name);
					textView.setText(user.getFullName());
					
					NavigliIoUtils.getImageLoaderInstance(null).displayImage(user.getThumb(), imageView);
					break;
				} 
				case Unlogged:
				{
					logoutView.setVisibility(View.INVISIBLE);
					unloggedView.setVisibility(View.VISIBLE);
					loggedView.setVisibility(View.GONE);
					break;
				}
				default: throw new UnsupportedOperationException("Invalid state change. requested state was: " + state);
			}
		}
	}
	
	private void setListener(int layoutId, final View.OnClickListener listener)
	{
		// Looks layoutId up in the menu and installs listener behind closeAndThen, passing the
		// found view as the click source.
		final View view = menu.findViewById(layoutId);
		view.setOnClickListener(wrapCloseAndThenInClickListener(new OnClosedAction()
		{
			@Override
			public void onClosed()
			{
				listener.onClick(view);
			}
		}));
	}
	
	public interface OnLoginStatusChangedListener 
	{
		void onLoginStatusChanged(boolean logged);
	}
	
	@Override
	public void setLogoutClickedListener(OnLoginStatusChangedListener listener)
	{
		onLogoutExternalListener = listener;
	}

	/**
	 * Closes the pane, then starts the paths screen with filter: the explore item passes
	 * Filter.None and the my-paths item Filter.PathsMine.
	 */
	private void getPaths(final Filter filter)
	{
		closeAndThen(new OnClosedAction()
		{
			@Override
			public void onClosed()
			{
				ShowActivityAction showPath = new ShowActivityAction(getContext());
				showPath.beginShowPaths(filter);
			}
		});
	}
	
	/**
	 * The page key "eventi" opens the events screen; any other key goes to beginShowGroup. These
	 * listeners are also wrapped by setListener, so a click goes through closeAndThen twice, and
	 * the inner call starts once the pane is already closing or closed.
	 */
	private OnClickListener getShowPageOnClickListener(final String page)
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeAndThen(new OnClosedAction()
				{
					@Override
					public void onClosed()
					{
						ShowActivityAction showGroup = new ShowActivityAction(getContext());
						if (page.equals("eventi"))
						{
							showGroup.beginShowEvents();
						}
						else
						{
							showGroup.beginShowGroup(page);
						}
					}
				});
			}
		};	
	}

	@Override
	public void setPageChanger(IPageChanger pageChanger)
	{
		this.pageChanger = pageChanger;
	}
}
