/*
 * Lists a fixed set of fourteen tables without reading any service metadata. a(OperationContext)
 * replaces the parent's listing, so init and loadODataMetadata are not run. It reads the
 * connection, picks the base URL and calls addTable once per table. addTable writes each row by
 * column name through context.set and closes it with endRow. Hrefs keep placeholders such as
 * {groupid} and {teamid} as literal text, and point under either a beta path or v1.0.
 */
package BelnoTix;

public class TeamsMetadataSource extends ODataTableListing implements Operation {
	@Override
	public void a(OperationContext context) throws DriverException {
		// Nothing is listed when ListingSupport.canList rejects the listing context.
		if (!ListingSupport.canList(context)) {
			return;
		}

		f = false;
		ConnectionProperties connection = (ConnectionProperties) context.get("CONNECTION");
		// The environment name chooses the base URL that every href below starts with; "GLOBAL" is
		// the fallback handed to StringHelpers.ifEmpty.
		String rawEnv = StringHelpers.ifEmpty(connection.get("AzureEnvironment"), "GLOBAL");
		boolean useV1UserScope = OAuthSettings.usesVersion1UserScope(connection);
		String baseUrl = GraphEndpoints.baseUrl(rawEnv);

		// Every row gets these same schema and catalog values.
		String schemaName = connection.schema();
		String catalogName = connection.catalog();

		// Because || binds tighter than ?:, either IncludeAllGroups or the version 1 user scope
		// selects v1.0/groups; only when both are false does Groups point at v1.0/me/joinedTeams.
		addTable(context, "Groups", schemaName, catalogName,
				StringHelpers.parseBoolean(connection.get("IncludeAllGroups"), false) || useV1UserScope ? baseUrl + "v1.0/groups"
						: baseUrl + "v1.0/me/joinedTeams",
				"EntitySet", "group", "false", new String[] { "other:includeselect", "other:includefilter" },
				new String[] { "false", "false" });
		// Teams and Schedules are the only Singleton kinds here; every other table is an
		// EntitySet.
		addTable(context, "Teams", schemaName, catalogName, baseUrl + "v1.0/teams/{groupid}", "Singleton", "team", "false",
				new String[] { "other:includefilter", "other:supportsdelete" }, new String[] { "false", "false" });
		addTable(context, "Channels", schemaName, catalogName, baseUrl + "v1.0/teams/{teamid}/channels", "EntitySet",
				"channel", "false",
				new String[] { "other:supportsupdate", "other:supportsdelete", "other:includeselect" },
				new String[] { "false", "false", "false" });
		// GroupMembers and GroupOwners pass an empty entity name, unlike every other table.
		addTable(context, "GroupMembers", schemaName, catalogName, baseUrl + "v1.0/groups/{groupid}/members", "EntitySet", "",
				"false", new String[] { "other:supportsupdate" }, new String[] { "false" });
		addTable(context, "GroupOwners", schemaName, catalogName, baseUrl + "v1.0/groups/{groupid}/owners", "EntitySet", "",
				"false", new String[] { "other:supportsupdate" }, new String[] { "false" });
		// other:expand takes a name instead of a flag: teamsApp here and teamsAppDefinition for
		// TeamsInstalledApps.
		addTable(context, "TeamTabs", schemaName, catalogName, baseUrl + "v1.0/teams/{teamid}/channels/{channelid}/tabs",
				"EntitySet", "teamsTab", "false",
				new String[] { "other:includeselect", "other:expand" }, new String[] { "false", "teamsApp" });
		addTable(context, "Apps", schemaName, catalogName, baseUrl + "v1.0/appCatalogs/teamsApps", "EntitySet", "teamsApp",
				"false", new String[] { "other:supportsinsert", "other:supportsupdate" },
				new String[] { "false", "false" });
		addTable(context, "TeamsInstalledApps", schemaName, catalogName, baseUrl + "v1.0/teams/{teamid}/installedapps",
				"EntitySet", "teamsAppInstallation", "false",
				new String[] { "other:includeselect", "other:expand", "other:supportsupdate" },
				new String[] { "false", "teamsAppDefinition", "false" });

		addTable(context, "Schedules", schemaName, catalogName, baseUrl + "beta/teams/{teamid}/schedule", "Singleton",
				"schedule", "false",
				new String[] { "other:includeselect", "other:includefilter", "other:supportsinsert",
						"other:supportsdelete" },
				new String[] { "false", "false", "false", "false" });

		// Shifts, OpenShifts and TimesOff are the only tables that set other:updateneedshelp to
		// true.
		addTable(context, "Shifts", schemaName, catalogName, baseUrl + "beta/teams/{teamid}/schedule/shifts", "EntitySet",
				"shift", "false", new String[] { "other:updateneedshelp", "other:includefilter", "other:includeselect" },
				new String[] { "true", "false", "false" });
		addTable(context, "OpenShifts", schemaName, catalogName, baseUrl + "v1.0/teams/{teamid}/schedule/openshifts",
				"EntitySet", "openShift", "false",
				new String[] { "other:updateneedshelp", "other:includefilter", "other:includeselect" },
				new String[] { "true", "false", "false" });
		addTable(context, "TimesOff", schemaName, catalogName, baseUrl + "beta/teams/{teamid}/schedule/timesoff", "EntitySet",
				"timeOff", "false", new String[] { "other:updateneedshelp", "other:includefilter", "other:includeselect" },
				new String[] { "true", "false", "false" });
		addTable(context, "TimeOffReasons", schemaName, catalogName, baseUrl + "beta/teams/{teamid}/schedule/timeoffreasons",
				"EntitySet", "timeOffReason", "false",
				new String[] { "other:includeselect", "other:supportsupdate", "other:includefilter" },
				new String[] { "false", "false", "false" });
		addTable(context, "SchedulingGroups", schemaName, catalogName,
				baseUrl + "beta/teams/{teamid}/schedule/schedulinggroups", "EntitySet", "schedulingGroup", "false",
				new String[] { "other:includefilter", "other:includeselect" }, new String[] { "false", "false" });
	}

	/**
	 * Writes one table row. extraColumnValues must be at least as long as extraColumnName, or the
	 * loop throws ArrayIndexOutOfBoundsException. Every field must be set before context.endRow()
	 * ends the row.
	 */
	public static void addTable(OperationContext context, String tableName, String schemaName, String catalogName, String tableHref,
			String tableKind, String entity, String supportsOffset, String[] extraColumnName, String[] extraColumnValues)
			throws DriverException {
		context.set("TableName", tableName);
		context.set("other:TableRealName", tableName);
		context.set("other:TableHref", tableHref);
		context.set("other:TableKind", tableKind);
		context.set("BaseSchemaName", schemaName);
		context.set("BaseCatalogName", catalogName);

		// SupportsOffset is written only when StringHelpers.isEmpty(supportsOffset) is false.
		if (!StringHelpers.isEmpty(supportsOffset)) {
			// Every call in this class passes "false", so every row written here gets
			// SupportsOffset false.
			context.set("other:SupportsOffset", supportsOffset);
		}

		// The entity name is written even when empty, and every row gets JSON as its content type.
		context.set("entity", entity);
		context.set("other:ContentType", "JSON");

		// A null or empty extraColumnName writes no extra columns.
		if (extraColumnName != null && extraColumnName.length > 0) {
			for (int i = 0; i < extraColumnName.length; i++) {
				context.set(extraColumnName[i], extraColumnValues[i]);
			}
		}

		context.set("TableType", "TABLE");
		context.endRow();
	}

	@Override
	public String a() {
		// Returns null where ODataTableListing.a() returns an empty string.
		return null;
	}

}
