// Stand-in for DataMessageCallbackService of the HeyTap (OPPO) push SDK (com.heytap.msp.push.service), which
// Maven Central does not serve: the newer data message service, started and handing on its messages as
// CompatibleDataMessageCallbackService does.
package com.heytap.msp.push.service;

public class DataMessageCallbackService extends CompatibleDataMessageCallbackService {
}
