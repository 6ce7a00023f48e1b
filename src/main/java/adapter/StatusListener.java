package adapter;

import formatter.VatFormatter;

/**
 * VAT rate labels under the name the manual receipt item form uses; see VatFormatter.
 */
public class StatusListener extends VatFormatter {
}
