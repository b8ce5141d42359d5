package com.evtatec.iink;

import org.jetbrains.annotations.NotNull;

/**
 * Each constant holds a distinct single bit, so values can be OR-ed into a mask and tested with
 * AND. For example, TEXT | SVG is 1 | 64 = 65, and 65 & SVG.value() is non-zero.
 */
public enum MimeType
{
  /**
   * Plain text for recognized text objects
   */
  TEXT(1 << 0),

  /**
   * HTML document
   */
  HTML(1 << 1),

  /**
   * MathML description of recognized mathematical expressions
   */
  MATHML(1 << 2),

  /**
   * LaTeX description of recognized mathematical expressions
   */
  LATEX(1 << 3),

  /**
   * GraphML description of recognized drawings
   */
  GRAPHML(1 << 4),

  /**
   * MusicXML description of recognized music elements
   */
  MUSICXML(1 << 5),

  /**
   * SVG image
   */
  SVG(1 << 6),

  /**
   * JIIX formatted JSON document
   */
  JIIX(1 << 7),

  /**
   * JPEG image
   */
  JPEG(1 << 8),

  /**
   * PNG image
   */
  PNG(1 << 9),

  /**
   * GIF image
   */
  GIF(1 << 10),

  /**
   * PDF document
   */
  PDF(1 << 11),

  /**
   * MS Word document
   */
  DOCX(1 << 12),

  /**
   * MS Powerpoint document
   */
  PPTX(1 << 13),

  /**
   * MS Office clipboard format
   */
  OFFICE_CLIPBOARD(1 << 14);

  private final int value;

  MimeType(int value)
  {
    this.value = value;
  }

  /**
   * Returns the integer value of the mime type
   *
   * @note
   * The integer value of the mime type is a flag. To test whether a mime type
   * is a subset of a class of mime types, use the bitwise-AND operator.
   * @endnote
   *
   * @return Integer value associated with this mime type
   */
  public int value()
  {
    return this.value;
  }

  /**
   * Returns the name of the mime type
   *
   * @return MIME type name
   */
  @NotNull
  public String getName()
  {
    String name;
    switch (this)
    {
    case TEXT:
      name = "Text File";
      break;
    case HTML:
      name = "HTML Document";
      break;
    case MATHML:
      name = "MathML";
      break;
    case LATEX:
      name = "LaTeX";
      break;
    case GRAPHML:
      name = "GraphML";
      break;
    case MUSICXML:
      name = "MusicXML";
      break;
    case SVG:
      name = "SVG Image";
      break;
    case JIIX:
      name = "JSON iink Exchange Format";
      break;
    case JPEG:
      name = "JPEG Image";
      break;
    case PNG:
      name = "PNG Image";
      break;
    case GIF:
      name = "GIF Image";
      break;
    case PDF:
      name = "PDF Document";
      break;
    case DOCX:
      name = "Microsoft Word Document";
      break;
    case PPTX:
      name = "Microsoft Powerpoint Presentation";
      break;
    case OFFICE_CLIPBOARD:
      name = "Microsoft Office Clipboard Format (Art::GVML ClipFormat)";
      break;
    // This branch is unreachable while every constant has a case. A constant added without one
    // throws AssertionError here.
    default:
      throw new AssertionError("Missing switch case");
    }
    return name;
  }

  /**
   * Returns the type name of the mime type
   *
   * @return MIME type name
   */
  @NotNull
  public String getTypeName()
  {
    String typeName;
    // This switch must stay the exact inverse of fromTypeName, so that
    // fromTypeName(m.getTypeName()) returns m for every constant.
    switch (this)
    {
    case TEXT:
      typeName = "text/plain";
      break;
    case HTML:
      typeName = "text/html";
      break;
    case MATHML:
      typeName = "application/mathml+xml";
      break;
    case LATEX:
      typeName = "application/x-latex";
      break;
    case GRAPHML:
      typeName = "application/graphml+xml";
      break;
    case MUSICXML:
      typeName = "application/vnd.recordare.musicxml+xml";
      break;
    case SVG:
      typeName = "image/svg+xml";
      break;
    case JIIX:
      typeName = "application/vnd.myscript.jiix";
      break;
    case JPEG:
      typeName = "image/jpeg";
      break;
    case PNG:
      typeName = "image/png";
      break;
    case GIF:
      typeName = "image/gif";
      break;
    case PDF:
      typeName = "application/pdf";
      break;
    case DOCX:
      typeName = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      break;
    case PPTX:
      typeName = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      break;
    case OFFICE_CLIPBOARD:
      // This value has no MIME type/subtype form. fromTypeName accepts it exactly as written.
      typeName = "Art::GVML ClipFormat";
      break;
    default:
      throw new AssertionError("Missing switch case");
    }
    return typeName;
  }

  /**
   * Returns the registered file extensions for the mime type
   *
   * @return Registered file extensions for the mime type
   */
  @NotNull
  public String getFileExtensions()
  {
    String fileExtensions;
    // One string may list several extensions, comma-separated without spaces, as JPEG's
    // ".jpeg,.jpg,.jpe". Callers must split on commas.
    switch (this)
    {
    case TEXT:
      fileExtensions = ".txt";
      break;
    case HTML:
      fileExtensions = ".html";
      break;
    case MATHML:
      fileExtensions = ".mathml";
      break;
    case LATEX:
      fileExtensions = ".tex";
      break;
    case GRAPHML:
      fileExtensions = ".graphml";
      break;
    case MUSICXML:
      fileExtensions = ".xml";
      break;
    case SVG:
      fileExtensions = ".svg";
      break;
    case JIIX:
      fileExtensions = ".jiix";
      break;
    case JPEG:
      fileExtensions = ".jpeg,.jpg,.jpe";
      break;
    case PNG:
      fileExtensions = ".png";
      break;
    case GIF:
      fileExtensions = ".gif";
      break;
    case PDF:
      fileExtensions = ".pdf";
      break;
    case DOCX:
      fileExtensions = ".docx";
      break;
    case PPTX:
      fileExtensions = ".pptx";
      break;
    case OFFICE_CLIPBOARD:
      fileExtensions = ".gvml";
      break;
    default:
      throw new AssertionError("Missing switch case");
    }
    return fileExtensions;
  }

  /**
   * Returns the mime type associated with the specified mime type name
   *
   * @return MIME type
   */
  @NotNull
  public static MimeType fromTypeName(@NotNull String typeName)
  {
    MimeType mimeType;
    // Matching is exact and case-sensitive. "TEXT/PLAIN" or "text/plain; charset=utf-8" throws
    // IllegalArgumentException, and a null name throws NullPointerException from the string
    // switch.
    switch (typeName)
    {
    case "text/plain":
      mimeType = MimeType.TEXT;
      break;
    case "text/html":
      mimeType = MimeType.HTML;
      break;
    case "application/mathml+xml":
      mimeType = MimeType.MATHML;
      break;
    case "application/x-latex":
      mimeType = MimeType.LATEX;
      break;
    case "application/graphml+xml":
      mimeType = MimeType.GRAPHML;
      break;
    case "application/vnd.recordare.musicxml+xml":
      mimeType = MimeType.MUSICXML;
      break;
    case "image/svg+xml":
      mimeType = MimeType.SVG;
      break;
    case "application/vnd.myscript.jiix":
      mimeType = MimeType.JIIX;
      break;
    case "image/jpeg":
      mimeType = MimeType.JPEG;
      break;
    case "image/png":
      mimeType = MimeType.PNG;
      break;
    case "image/gif":
      mimeType = MimeType.GIF;
      break;
    case "application/pdf":
      mimeType = MimeType.PDF;
      break;
    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
      mimeType = MimeType.DOCX;
      break;
    case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
      mimeType = MimeType.PPTX;
      break;
    case "Art::GVML ClipFormat":
      mimeType = MimeType.OFFICE_CLIPBOARD;
      break;
    default:
      throw new IllegalArgumentException("Unsupported mime type name: " + typeName);
    }
    return mimeType;
  }

  /**
   * Returns the mime type associated with the specified value
   *
   * @return the mime type associated with the specified value
   * @noinspection unused
   */
  @NotNull
  public static MimeType forValue(int value)
  {
    // Only single-flag values match a constant. A combined mask such as 3 (TEXT | HTML) matches
    // none.
    for (MimeType e : MimeType.values())
    {
      if (e.value() == value)
        return e;
    }
    return null;
  }

  /**
   * Indicates whether the mime type is textual
   *
   * @return true if the mime type refers to a textual format, false otherwise
   */
  public boolean isTextual()
  {
    // The result depends on declaration order. TEXT (ordinal 0) through JIIX (ordinal 7) count as
    // textual, while JPEG (8) and later do not. Reordering or inserting constants changes the
    // result.
    return ordinal() < JPEG.ordinal();
  }

  /**
   * Indicates whether the mime type is an image
   *
   * @return true if the mime type refers to a image format, false otherwise
   */
  public boolean isImage()
  {
    // SVG is declared before JPEG, so it counts as both textual and an image.
    return this == MimeType.SVG || this == MimeType.JPEG || this == MimeType.PNG || this == MimeType.GIF;
  }
}
