package cz.talberia.colman.model.partner;

/** Overview of an organization client from the CRM. */
public class OrganizationOverview extends PartnerSearch {

    private static final long serialVersionUID = 1L;
}
