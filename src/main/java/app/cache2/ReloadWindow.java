package app.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ReloadWindow
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ReloadWindow.class.getName());


  public final boolean enabled;

  public ReloadWindow(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Reload window end time.
   */
  public Long[] windowEndTime = new Long[] {0L};

  /**
   * @see com.velledex.common.config.CacheConfig#getReloadExtensionWindowSeconds()
   */
  public long extensionWindowSeconds = 0L;

  /**
   * Default to 1min if not specified in configuration.
   */
  public long defaultExtensionSeconds = 60L;

  /**
   * If set, the reload window is cleared when the request is not a no-cache request.
   */
  public boolean forceReloadFlag = false;

  /**
   * Extends the expiration time of the reload window, if the window is enabled.
   * Note that when this is called, if the {@code extensionWindowSeconds} is 0, this will
   * set the window end time to 0 which is like clearing the reload window.
   */
  public final void extendReloadWindow()
  {
    if (!this.enabled)
    {
      return;
    }
    synchronized (windowEndTime)
    {
      // Zero seconds yields end time 0, which closes the window; otherwise e.g. 60 gives now plus
      // 60000 ms.
      windowEndTime[0] = extensionWindowSeconds == 0 ? 0 : System.currentTimeMillis() +
          TimeUnit.SECONDS.toMillis(extensionWindowSeconds);
    }
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("extensionWindowSeconds=" + extensionWindowSeconds +
          " windowExtensionEndTime=" + windowEndTime[0]);
    }
  }

  /**
   * @return {@code true} if in reload window
   */
  public boolean isInReloadWindow()
  {
    boolean reloadWindow = false;
    synchronized (windowEndTime)
    {
      long currentTime = System.currentTimeMillis();
      // The window is open strictly before the end time.
      if (currentTime < windowEndTime[0])
      {
        reloadWindow = true;
      }
    }
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("isInReloadWindow=" + reloadWindow);
    }

    return reloadWindow;
  }

  public void refreshReloadWindow()
  {
    // With zero extension seconds this expires the window by resetting
    // the window end time to 0.
    extendReloadWindow();
  }

  public void updateReloadWindow(CacheFlags flags, AppConfig config)
  {
    // If we're doing NoCache, then we look up the configured extension seconds.
    if (flags.isNoCache())
    {
      try
      {
        this.extensionWindowSeconds = config.getCache().getReloadExtensionWindowSeconds();
      }
      catch (NotFoundException nfe)
      {
        // A missing setting falls back to defaultExtensionSeconds, 60 unless changed.
        this.extensionWindowSeconds = defaultExtensionSeconds;
      }
    }
    // Otherwise, clear the reload window if the force reload flag is set.
    else if (forceReloadFlag)
    {
      if (LOGGER.isDebugEnabled())
      {
        // Checking the window here only serves the debug message.
        if (isInReloadWindow())
        {
          LOGGER.debug("Clearing reload window, no force reload flag inside session");
        }
      }
      clearReloadWindow();
    }
  }

  public final void clearReloadWindow()
  {
    synchronized (windowEndTime)
    {
      windowEndTime[0] = 0L;
      // Resetting the seconds too means a later extension keeps the window closed until a no-cache
      // request sets them again.
      extensionWindowSeconds = 0;
    }
  }
}
