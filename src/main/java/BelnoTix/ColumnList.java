package BelnoTix;

import java.util.ArrayList;

/**
 * The names of the columns that a statement reads.
 */
class ColumnList extends ArrayList<String> {
}
