package com.selranex.socketjw;

import com.Logger;

import java.io.File;

/**
 * The printer update thread of the start: readies the printer cache folder "printer" in the
 * application folder, where RdpdrChannel keeps the printers' cached configuration data and
 * FilePrinter finds cached print files. The folder is created, or made again where a plain file
 * stands in its place, as both do before they write there.
 */
final class PrinterDriverPatcher implements Runnable
{
	@Override
	public final void run()
	{
		if (!ProxyServer.printerCacheEnabled)
		{
			return;
		}
		File folder = new File(ProxyServer.getAppDirectory() + "printer");
		try
		{
			if (folder.exists() && !folder.isDirectory())
			{
				folder.delete();
			}
			if (!folder.exists() && !folder.mkdirs())
			{
				Logger.log("Printer cache folder can't be created: " + folder);
			}
		}
		catch (Exception e)
		{
			Logger.log("Printer cache folder failure: " + e.getMessage());
		}
	}
}
