package cz.talberia.colmanejb.notification.factory;

import cz.talberia.colman.model.loan.BasicLoan;
import cz.talberia.colman.model.partner.Partner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splits loan rows into one main product and the remaining loans grouped per partner.
 */
public final class CPSProductData {

	/**
	 * Non-active loans sort before active ones; within the same group, agreement numbers compare
	 * case-insensitively. A null state or agreement number throws.
	 */
	private static final Comparator<BasicLoan> AGREEMENT_NUMBER_COMPARATOR = new Comparator<BasicLoan>() {
		@Override
		public int compare(BasicLoan o1, BasicLoan o2) {
			if (o1.getState().equals("active") && !o2.getState().equals("active")) {
				return 1;
			} else if (o2.getState().equals("active") && !o1.getState().equals("active")) {
				return -1;
			} else {
				return o1.getLoanAgreementNumber().compareToIgnoreCase(o2.getLoanAgreementNumber());
			}
		}
	};

	private static final Comparator<BasicLoan> ID_COMPARATOR = new Comparator<BasicLoan>() {
		@Override
		public int compare(BasicLoan o1, BasicLoan o2) {
			if (o1.getState().equals("active") && !o2.getState().equals("active")) {
				return 1;
			} else if (o2.getState().equals("active") && !o1.getState().equals("active")) {
				return -1;
			} else {
				return o1.getId().compareTo(o2.getId());
			}
		}
	};

	public static class OtherProduct {
		public Partner partner;
		public List<BasicLoan> products = new ArrayList<BasicLoan>();
	}

	public static class MainProduct {
		public Partner partner;
		public BasicLoan product;
	}

	public MainProduct main = null;
	public List<OtherProduct> others = new ArrayList<OtherProduct>();

	/**
	 * Constructor takes data retrieved from database by Query.
	 * @param data - list of arrays of product and partner (id = 0 and 1)
	 */
	public CPSProductData(List<Object[]> data) {
		for (Object[] result : data) {
			addProduct((BasicLoan) result[0], (Partner) result[1]);
		}
	}

	/**
	 * Main priority is CORPORATE over MSE over any other category. Within one category the later
	 * create time wins, and on equal times the current main stays. Between two different other
	 * categories the first one seen stays.
	 */
	private void addProduct(BasicLoan product, Partner partner) {
		// Check MAIN product data first
		if (main == null) {
			// If no main set, set new one
			main = new MainProduct();
			main.partner = partner;
			main.product = product;
		} else if (main.partner.getClientCategory().equals(partner.getClientCategory())) {
			// if same client category, compare date and set newer main, older other
			if (main.product.getCreateTime().before(product.getCreateTime())) {
				addOtherProduct(main.product, main.partner); // move old main to others
				main.partner = partner; // replace main with new one
				main.product = product;
			} else {
				addOtherProduct(product, partner);
			}
		} else if ("CORPORATE".equals(partner.getClientCategory())) {
			// if corporate, replace main by all means
			addOtherProduct(main.product, main.partner); // move old main to others
			main.partner = partner; // replace main with new one
			main.product = product;
		} else if ("MSE".equals(partner.getClientCategory())) {
			// if MSE, replace main unless it is CORPORATE
			if ("CORPORATE".equals(main.partner.getClientCategory())) {
				addOtherProduct(product, partner);
			} else {
				addOtherProduct(main.product, main.partner); // move old main to others
				main.partner = partner; // replace main with new one
				main.product = product;
			}
		} else {
			addOtherProduct(product, partner);
		}

	}

	/**
	 * Appends to the entry with the same partner id, creating one only for a new partner.
	 */
	private void addOtherProduct(BasicLoan product, Partner partner) {
		boolean contains = false;
		for (OtherProduct op : others) {
			if (op.partner.getId().equals(partner.getId())) {
				op.products.add(product);
				contains = true;
			}
		}
		if (!contains) {
			OtherProduct newly = new OtherProduct();
			newly.partner = partner;
			newly.products.add(product);
			others.add(newly);
		}
	}

	/**
	 * Sorts all loans by state and agreement number (by state and id if that fails)
	 * and makes the first one the main product.
	 * @return CPSProductData with sorted loans.
	 */
	public CPSProductData sortByAgreementNumberAndID() {
		List<BasicLoan> sortable = new ArrayList<BasicLoan>();
		for (OtherProduct op : others) {
			sortable.addAll(op.products);
		}
		// With no other loans there is nothing to reorder and main is kept.
		if (!sortable.isEmpty() && main != null) {
			sortable.add(main.product);
			// A thrown comparison, such as one on a null agreement number, falls back to ordering
			// by id.
			try {
				// sort by agreement number first
				Collections.sort(sortable, CPSProductData.AGREEMENT_NUMBER_COMPARATOR);
			} catch (Exception e) {
				// if agreement number is missing (or sorting fails) sort by ID
				Collections.sort(sortable, CPSProductData.ID_COMPARATOR);
			}
			BasicLoan newMainProduct = sortable.get(0);
			for (OtherProduct op : others) {
				// If the first loan is already main, no entry matches and nothing changes. The new
				// main's partner entry can be left with an empty list.
				if (op.products.contains(newMainProduct)) {
					op.products.remove(newMainProduct);
					addOtherProduct(main.product, main.partner); // move old main to others
					main.partner = op.partner; // replace main with new one
					main.product = newMainProduct;
					break;
				}
			}

		}
		return this;
	}

}
