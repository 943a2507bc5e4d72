package billing;

/**
 * A purchase of one sku whose signature BillingHelper has checked: the store's purchase JSON, its
 * signature and purchase token.
 */
public class Purchase {
	private final String sku;
	private final String originalJson;
	private final String signature;
	public final String token;

	public Purchase(String sku, String originalJson, String signature, String token) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + "): " + originalJson;
	}
}
