package com.zenlelor.nusdk.core;

/** Ids the kit sends to its servers. */
public class Config
{
	/** The store the app is sold in (appIDType, marketID, mng_type). */
	public enum eMarket
	{
		Unknown(0), Google(1), Amazon(2), Tmobile(3), Nook(4);

		private final int id;

		eMarket(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}

	/** The kit's modules. */
	public enum eNuModule
	{
		AdBar(1), PushNotification(2), AlertWindow(3), LiveTuning(4), ServerEvents(5);

		private final int id;

		eNuModule(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}
	}
}
