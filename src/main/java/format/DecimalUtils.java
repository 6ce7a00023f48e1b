package format;

import formatter.TaxSystemCodeFormatter;

/**
 * Tax system labels under the name the receipt settings form uses; see TaxSystemCodeFormatter.
 */
public class DecimalUtils extends TaxSystemCodeFormatter {
}
