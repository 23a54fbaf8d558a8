/*
 * Checks that MSTeamsSchemas.getDefault finds a definition by its full .rsb file name in any case
 * but not without the ending. It also checks that the msteams catalog is known and has tables,
 * while an unknown catalog is unknown and gives no table names.
 */
package BelnoTix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MSTeamsSchemasTest {
	@Test
	void looksUpDefinitionsAndCatalogs() throws Exception {
		MSTeamsSchemas schemas = MSTeamsSchemas.getDefault();
		String definition = schemas.getDefinition("SendMessage.rsb");
		assertNotNull(definition);
		assertEquals(definition, schemas.getDefinition("SENDMESSAGE.RSB"));
		assertNull(schemas.getDefinition("SendMessage"));
		assertFalse(schemas.hasDefinition("SendMessage"));
		assertTrue(MSTeamsSchemas.hasCatalog("msteams"));
		assertTrue(schemas.getTableNames().length > 0);
		assertFalse(MSTeamsSchemas.hasCatalog("Other"));
		assertEquals(0, MSTeamsSchemas.forCatalog("Other").getTableNames().length);
	}
}
