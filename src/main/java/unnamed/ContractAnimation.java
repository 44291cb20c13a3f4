/*
 * Animation that turns transition progress into a carousel's motion value; the contract flag
 * negates it, and content of any other type raises IllegalStateException.
 */
package unnamed;

/**
 * Animation that contracts or explodes a carousel.
 */
public final class ContractAnimation extends Transition {

	private boolean contract;

	public ContractAnimation(final boolean contract) {
		super(-1, 0);
		this.contract = contract;
	}

	public final String getKind() {
		return contract ? "contract" : "explode";
	}

	protected final void updateFrame(final int steps, int progress) {
		try {
			// Forward runs count down from 65536; e.g. forward progress 16384 with contract set
			// becomes 49152, then -49152.
			if (!reverse)
				progress = 65536 - progress;
			if (contract)
				progress = -progress;
			((Carousel) getContent()).setMotion(progress);

		} catch (final ClassCastException e) {
			throw new IllegalStateException("Animation " + getKind()
					+ " can only be set to <" + "carousel" + ">");
		}
	}

	final Element create(final Attributes attributes) {
		final ContractAnimation result = new ContractAnimation(contract);
		super.copyAttributes(result, attributes);
		return result;
	}

}
