/*
 * Holds the product and application identity values in one static Properties set, filled once when
 * the class loads. getProperties returns that shared object itself, so anything a caller puts into
 * it is seen by every later caller.
 */
package nl.cyrofen.iseries.collect;

import java.util.Properties;

class CrmCat 
{
    private static Properties s_properties = new Properties();
    
    static 
    {
	// Product
	s_properties.put("name","nl.cyrofen.iseries.collect.java");
	// With applicationid and version, these give the P, M and V fields of the collect log header
	// that CollectAuditJournalTest expects.
	s_properties.put("id","1583");
	s_properties.put("version","0.0.27.0");
	// Application
	s_properties.put("applicationname","nl.cyrofen.iseries.app");
	s_properties.put("applicationid","1585");
	s_properties.put("applicationversion","8.0");
	// Date created
	s_properties.put("builddate","2007/11/20/14:42");
	s_properties.put("builddate2","2007-11-20T14:42:52");
	// Copyright
	s_properties.put("copyright","Licensed Materials - Property of IBM, 5724-S67, \u00A9 Copyright IBM Corp. 1998, 2007   All Rights Reserved., US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.");
	}

    static Properties getProperties() { return s_properties; }
    
}
