package cz.talberia.colman_ssc0001.services.dynamiccaseservice.v02_02;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"_case"})
public class CreateCaseRequest {

    @XmlElement(name = "case", required = true)
    protected CreateCaseRequest.Case _case;

    public CreateCaseRequest.Case getCase() {
        return _case;
    }

    public void setCase(CreateCaseRequest.Case value) {
        this._case = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"caseType", "attributes"})
    public static class Case {

        @XmlElement(name = "caseType", required = true)
        protected String caseType;
        @XmlElement(name = "attributes")
        protected CreateCaseRequest.Case.Attributes attributes;

        public String getCaseType() {
            return caseType;
        }

        public void setCaseType(String value) {
            this.caseType = value;
        }

        public CreateCaseRequest.Case.Attributes getAttributes() {
            return attributes;
        }

        public void setAttributes(CreateCaseRequest.Case.Attributes value) {
            this.attributes = value;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"attribute"})
        public static class Attributes {

            @XmlElement(name = "attribute")
            protected List<CreateCaseRequest.Case.Attributes.Attribute> attribute;

            public List<CreateCaseRequest.Case.Attributes.Attribute> getAttribute() {
                if (attribute == null) {
                    attribute = new ArrayList<>();
                }
                return this.attribute;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"attributeName", "attributeType", "attributeValue"})
            public static class Attribute {

                @XmlElement(name = "attributeName", required = true)
                protected String attributeName;
                @XmlElement(name = "attributeType", required = true)
                protected String attributeType;
                @XmlElement(name = "attributeValue")
                protected String attributeValue;

                public String getAttributeName() {
                    return attributeName;
                }

                public void setAttributeName(String value) {
                    this.attributeName = value;
                }

                public String getAttributeType() {
                    return attributeType;
                }

                public void setAttributeType(String value) {
                    this.attributeType = value;
                }

                public String getAttributeValue() {
                    return attributeValue;
                }

                public void setAttributeValue(String value) {
                    this.attributeValue = value;
                }
            }
        }
    }
}
