/*
 * Describes one UTI: its name and description, plus lists of the UTIs it conforms to, its MIME
 * content types and its file extensions, read from one JSON table entry. equals and hashCode use
 * only the uti name. A bare UtiType(name) used as a map key therefore matches a fully parsed one
 * with the same name.
 */
package com.valvavan.skydroid.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UtiType {
  private String uti;
  private String description;

  private List<String> conformsTo;
  private List<String> contentTypes;
  private List<String> extensions;

  /**
   * Every field is null. UtiLookup stores this form as the marker for a name found in no table.
   */
  public UtiType() {
    this.uti = null;
    this.description = null;
    this.conformsTo = null;
    this.contentTypes = null;
    this.extensions = null;
  }

  /**
   * Name-only form, enough for map lookups because equals ignores the other fields.
   */
  public UtiType(String uti) {
    this.uti = uti;
    this.description = null;
    this.conformsTo = null;
    this.contentTypes = null;
    this.extensions = null;
  }

  /**
   * The keys are read in order, so a missing key leaves the fields after it null. For example, no
   * conforms_to leaves conformsTo, contentTypes and extensions null while description is set. The
   * error is only printed.
   */
  public UtiType(String uti, JSONObject utiObj) {
    this.uti = uti;
    try {
      this.description = utiObj.getString("description");
      this.conformsTo = parseList(utiObj.getJSONArray("conforms_to"));
      this.contentTypes = parseList(utiObj.getJSONArray("content_types"));
      this.extensions = parseList(utiObj.getJSONArray("extensions"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * If an element can't be read, the elements read before it are kept.
   */
  private List<String> parseList(JSONArray array) {
    List<String> list = new ArrayList<String>();
    try {
      for (int i = 0; i < array.length(); i++) {
        list.add(array.getString(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return list;
  }

  public String getUti() {
    return uti;
  }

  public void setUti(String uti) {
    this.uti = uti;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<String> getConformsTo() {
    return conformsTo;
  }

  public void setConformsTo(List<String> conformsTo) {
    this.conformsTo = conformsTo;
  }

  public List<String> getContentTypes() {
    return contentTypes;
  }

  public void setContentTypes(List<String> contentTypes) {
    this.contentTypes = contentTypes;
  }

  public List<String> getExtensions() {
    return extensions;
  }

  public void setExtensions(List<String> extensions) {
    this.extensions = extensions;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With uti as the only field the hash is 31 + uti.hashCode(), or 31 when uti is null. This
    // agrees with equals, which treats two null names as equal.
    result = prime * result + ((uti == null) ? 0 : uti.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    UtiType other = (UtiType) obj;
    if (uti == null) {
      if (other.uti != null)
        return false;
    } else if (!uti.equals(other.uti))
      return false;
    return true;
  }
}
