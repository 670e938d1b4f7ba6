/*
 * Collects a report page's form parameters through SAX callbacks while the TagSoup parser, started
 * by read, walks the page. startElement records inputs and opens a choice list or a choice, and
 * characters gathers the open choice's text. endElement closes the choice and then the list,
 * turning the list into one input with its choices as lookups. Hidden inputs fill the outputs, and
 * other named inputs and lists fill the inputs, each numbered from 1 in page order. Call read,
 * then the getters.
 */
package com.ibm.fluidquery.sforcecloud.adapter.sforce;

import com.ibm.fluidquery.sforcecloud.error.SforceException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the form of a report page (HTML, through TagSoup): its action, its hidden inputs (the
 * output parameters) and its other inputs and choice lists (the input parameters, labelled by
 * their title). A date input takes DATE values.
 */
final class ParameterInfoParser extends DefaultHandler
{
    /**
     * Only the first form's action is kept, but inputs are collected from every form.
     */
    private String action;

    private final ArrayList<ProcedureParameter> inputs = new ArrayList<ProcedureParameter>();

    private final ArrayList<ProcedureParameter> outputs = new ArrayList<ProcedureParameter>();

    /** The choice list being read, and the choice being read in it. */
    private Attributes select;

    private ArrayList<String[]> choices;

    private String selected;

    /**
     * Non-null only between an option's start and end tags, so characters keeps text only there.
     */
    private StringBuilder option;

    private String optionValue;

    private boolean optionSelected;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Lowercased so tag names match in any case.
        String element = localName.toLowerCase();
        if (element.equals("form") && action == null)
            action = attributes.getValue("action");
        else if (element.equals("input") && attributes.getValue("name") != null)
        {
            String type = attributes.getValue("type");
            // A missing type counts as text, as in HTML.
            type = type == null ? "text" : type.toLowerCase();
            // A hidden input's name serves as both its name and its label, and its number counts
            // outputs, so the third hidden input gets 3. Submit and button inputs are skipped.
            // Every other named input, checkbox and radio included, becomes a VARCHAR input unless
            // its type is date.
            if (type.equals("hidden"))
                outputs.add(new ProcedureParameter(attributes.getValue("name"), attributes.getValue("name"),
                    value(attributes.getValue("value")), outputs.size() + 1, Types.VARCHAR));
            else if (!type.equals("submit") && !type.equals("button"))
                inputs.add(input(attributes, value(attributes.getValue("value")),
                    type.equals("date") ? Types.DATE : Types.VARCHAR));
        }
        else if (element.equals("select") && attributes.getValue("name") != null)
        {
            // Copied because a SAX parser may reuse the Attributes object once startElement
            // returns, and the parameter is only built at the end tag.
            select = new AttributesImpl(attributes);
            choices = new ArrayList<String[]>();
            selected = null;
        }
        else if (element.equals("option") && select != null)
        {
            option = new StringBuilder();
            optionValue = attributes.getValue("value");
            // Any selected attribute marks the choice, whatever its value.
            optionSelected = attributes.getValue("selected") != null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        if (option != null)
            option.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        String element = localName.toLowerCase();
        if (element.equals("option") && option != null)
        {
            String label = option.toString().trim();
            // A choice without a value attribute takes its trimmed text, so a choice reading " Red
            // " has Red as both label and value.
            String choiceValue = optionValue == null ? label : optionValue;
            choices.add(new String[] { label, choiceValue });
            // When several choices are selected, the last one wins.
            if (optionSelected)
                selected = choiceValue;
            option = null;
        }
        else if (element.equals("select") && select != null)
        {
            // With no selected choice, the first choice's value becomes the current value. An
            // empty list leaves null, which value turns into an empty string.
            if (selected == null && !choices.isEmpty())
                selected = choices.get(0)[1];
            // The list's ordinal is fixed at its end tag, after any inputs read inside it.
            ProcedureParameter parameter = input(select, value(selected), Types.VARCHAR);
            for (String[] choice : choices)
                parameter.addLookup(choice[0], choice[1]);
            inputs.add(parameter);
            select = null;
        }
    }

    private static String value(String value)
    {
        return value == null ? "" : value;
    }

    private ProcedureParameter input(Attributes attributes, String value, int sqlType)
    {
        String name = attributes.getValue("name");
        String title = attributes.getValue("title");
        return new ProcedureParameter(name, title == null ? name : title, value, inputs.size() + 1, sqlType);
    }

    /** Reads a report page. */
    static ParameterInfoParser read(InputStream reply, ErrorFactory errorFactory) throws SforceException
    {
        ParameterInfoParser parser = new ParameterInfoParser();
        try
        {
            // TagSoup reads malformed HTML. Parse, configuration and read errors become
            // SforceExceptions.
            new SAXFactoryImpl().newSAXParser().parse(reply, parser);
        }
        catch (SAXException e)
        {
            throw errorFactory.fromSaxException(e);
        }
        catch (ParserConfigurationException e)
        {
            throw errorFactory.fromParserConfigurationException(e);
        }
        catch (IOException e)
        {
            throw errorFactory.fromIOException(e);
        }
        return parser;
    }

    /** The form's action, or null when the page has no form. */
    String getAction()
    {
        return action;
    }

    ProcedureParameter[] getInputParams()
    {
        return inputs.toArray(new ProcedureParameter[inputs.size()]);
    }

    ProcedureParameter[] getOutputParams()
    {
        return outputs.toArray(new ProcedureParameter[outputs.size()]);
    }
}
