/*
 * Shows a titled, scrollable text panel laid out by a DataSource, lets the user step between the
 * link groups in that text, and turns soft-key presses into messages sent through the screen's
 * writer and connection. scrollPos is the bottom visible line and cursor the selected link group,
 * or -1 when there is none; handleKey changes both and paint reads them. While a link is selected,
 * soft keys go to handleChoice with that link's flag byte; otherwise the panel's buttons and data
 * drive sendAnswer. type picks the layout: framed dialog (0 and 3), full-screen page (1) or bare
 * text (2).
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
   int itemIndex = -1;
   int anchor;
   private DataSource list;
   int cursor = 0;
   /**
    * Index of the bottom visible line; starting it at visibleLines - 1 shows the first page.
    */
   private int scrollPos = 5;
   private String title;
   private int height = 150;
   private int width = 156;
   private int x = 10;
   /**
    * The shift binds looser than the subtractions, so the whole difference is halved and the panel
    * with its button bar is centred in 208 pixels. A line height of 16 gives (208 - 150 - 16 - 4)
    * / 2 = 19. height is declared above, so it is already 150 here.
    */
   private int y = 208 - this.height - GameConfig.lineHeight - 4 >> 1;
   /**
    * Text rows that fit below the 25-pixel title bar with 8 pixels of margin.
    */
   private int visibleLines;
   String leftLabel;
   String rightLabel;
   /**
    * Bits 4 and 5 clear screen.flagN for the left and right key, and bits 2 and 3 send an answer.
    * Bits 0 and 1 also switch to MODE_SEND, but only together with the send bit. Link flag bytes
    * use the same layout.
    */
   byte buttons;
   int pendingAction;
   byte[] data;
   GameProtocol screen;
   byte type;

   /**
    * visibleLines is first computed from the default 150 height, and type 1 replaces it with its
    * 176x158 area at (10, 30). cursor starts on the first link group, or -1 when the text has no
    * groups.
    */
   public MenuPanel(String title, String text, int color, GameProtocol screen, byte type) {
      this.buttons = (byte)0;
      this.pendingAction = 0;
      this.type = (byte)0;
      this.leftLabel = Strings.get((byte)0, 0);
      this.rightLabel = Strings.get((byte)0, 1);
      this.visibleLines = (this.height - 25 - 8) / GameConfig.lineHeight;
      this.type = type;
      if(this.type == 1) {
         this.width = 176;
         this.height = 158;
         this.x = 10;
         this.y = 30;
         this.visibleLines = 163 / GameConfig.lineHeight;
      }

      this.title = title;
      this.screen = screen;
      // Text is wrapped to the panel width less 20 pixels of padding.
      this.list = new DataSource(text, color, (short)(this.width - 20));
      if (this.list.lineGroups == null || this.list.lineGroups.length == 0) {
         this.cursor = -1;
      }

      this.scrollPos = this.visibleLines - 1;
   }

   /**
    * Key -7 is the right choice (rightLabel, odd flag bits), -6 and -5 the left one, -4 and -2
    * move forward through the text, and -3 and -1 move back.
    */
   public final void handleKey(int key) {
      switch (key) {
         case -7:
            // While a link group is selected, both soft keys act on that link and the panel's
            // buttons are ignored; type 3 panels answer only through links.
            if (this.cursor != -1) {
               handleChoice(
                       ((short[]) this.list.markers.elementAt(this.cursor))[1],
                       (String[]) this.list.links.elementAt(this.cursor),
                       false
               );
               return;
            }

            if (this.type == 3) {
               break;
            }

            if (this.rightLabel != null) {
               if ((this.buttons >> 5 & 1) == 1) {
                  this.screen.flagN = false;
               }

               if ((this.buttons >> 3 & 1) == 1) {
                  this.sendAnswer(false, (this.buttons >> 1 & 1) == 1);
               }
            }
            break;
         case -6:
         case -5:
            if (this.cursor != -1) {
               handleChoice(
                       ((short[]) this.list.markers.elementAt(this.cursor))[1],
                       (String[]) this.list.links.elementAt(this.cursor),
                       true
               );
               return;
            }

            if (this.type == 3) {
               break;
            }

            if (this.leftLabel != null) {
               if ((this.buttons >> 4 & 1) == 1) {
                  this.screen.flagN = false;
               }

               if ((this.buttons >> 2 & 1) == 1) {
                  this.sendAnswer(true, (this.buttons & 1) == 1);
               }
            }
            break;
         case -4:
         case -2:
            if (this.scrollPos < this.list.getLineCount() - 1) {
               if (this.cursor != -1) {
                  if (this.cursor >= this.list.lineGroups.length - 1) {
                     ++this.scrollPos;
                  } else {
                     int lineVBegin = ((int[]) this.list.glyphs.elementAt(
                             (Integer) this.list.lineGroups[this.cursor + 1].firstElement()
                     ))[3];
                     // Past the first page, a next group starting within one line below the bottom
                     // is selected and the view jumps to its last line.
                     if (this.scrollPos > this.visibleLines - 1) {
                        if (lineVBegin > this.scrollPos + 1) {
                           ++this.scrollPos;
                        } else {
                           ++this.cursor;
                           this.scrollPos = ((int[]) this.list.glyphs.elementAt(
                                   (Integer) this.list.lineGroups[this.cursor].lastElement()
                           ))[3];
                        }
                     } else if (lineVBegin > this.scrollPos) {
                        ++this.scrollPos;
                     } else {
                        ++this.cursor;
                        // On the first page the view jumps only when the newly selected group
                        // starts on or after the bottom line.
                        if (lineVBegin >= this.visibleLines - 1) {
                           this.scrollPos = ((int[]) this.list.glyphs.elementAt(
                                   (Integer) this.list.lineGroups[this.cursor].lastElement()
                           ))[3];
                        }
                     }
                  }
               } else {
                  ++this.scrollPos;
               }
            } else if (this.cursor != -1 && this.cursor < this.list.lineGroups.length - 1) {
               ++this.cursor;
            }
            break;
         case -3:
         case -1:
            // Moving back scrolls only past the first page; on the first page only the cursor
            // moves.
            if (this.scrollPos > this.visibleLines - 1) {
               if (this.cursor != -1) {
                  if (this.cursor > 0) {
                     int lineVEnd = ((int[]) this.list.glyphs.elementAt(
                             (Integer) this.list.lineGroups[this.cursor - 1].lastElement()
                     ))[3];
                     if (this.scrollPos > this.visibleLines - 1) {
                        // scrollPos - visibleLines is the line just above the top one, so a
                        // previous group ending above it is still out of view and the view scrolls
                        // one line. Otherwise that group is selected, and the view moves to its
                        // last line or back to the first page when that line is 5 or less.
                        if (lineVEnd < this.scrollPos - this.visibleLines) {
                           --this.scrollPos;
                        } else {
                           --this.cursor;
                           this.scrollPos = lineVEnd > 5 ? lineVEnd : this.visibleLines - 1;
                        }
                     } else {
                        --this.cursor;
                        this.scrollPos = lineVEnd > 5 ? lineVEnd : this.visibleLines - 1;
                     }
                  } else {
                     --this.scrollPos;
                  }
               } else {
                  --this.scrollPos;
               }
            } else if (this.cursor != -1 && this.cursor > 0) {
               --this.cursor;
            }
      }

   }

   public final void paint(Graphics graphics) {
      if (this.type == 0 || this.type == 3) {
         // The button strip is drawn first, from the panel's last row down, so the soft-key boxes,
         // panel and title are painted over it.
         graphics.setColor(3223593);
         graphics.fillRect(this.x, this.y + this.height - 1, this.width, 21);
         if (this.cursor != -1) {
            graphics.setColor(16777215);
            graphics.drawString(
                    Strings.get((byte)1, 1719),
                    this.x + this.width / 2,
                    this.y + this.height + GameConfig.lineHeight,
                    33
            );
         } else {
            graphics.drawImage(
                    GameConfig.imgTitle,
                    88,
                    this.y + this.height + 7,
                    GameConfig.smallSpacing
            );
         }

         if (this.leftLabel != null) {
            // Each box is the label width plus 7 pixels on each side; the right box is aligned to
            // the panel's right edge.
            GuiUtil.drawTiledBox(
                    this.x,
                    this.y + this.height,
                    GameConfig.defaultFont.stringWidth(this.leftLabel) + 14,
                    GameConfig.lineHeight + 4,
                    graphics
            );
            GuiUtil.drawTextWithShadow(
                    this.leftLabel,
                    this.x + 7,
                    this.y + this.height + 2,
                    GameConfig.anchorTop,
                    3147014,
                    16765184,
                    graphics
            );
         }

         if (this.rightLabel != null) {
            GuiUtil.drawTiledBox(
                    this.width + this.x - 14 - GameConfig.defaultFont.stringWidth(this.rightLabel),
                    this.y + this.height,
                    GameConfig.defaultFont.stringWidth(this.rightLabel) + 14,
                    GameConfig.lineHeight + 4,
                    graphics
            );
            GuiUtil.drawTextWithShadow(
                    this.rightLabel,
                    this.width + this.x - 7,
                    this.y + this.height + 2,
                    GameConfig.largeSpacing,
                    3147014,
                    16765184,
                    graphics
            );
         }

         GuiUtil.drawPanelBox(this.x, this.y, this.width, this.height, 1184274, graphics);
         GuiUtil.drawFramedBox(this.x, this.y, this.width, 25, 2828325, graphics);
         GuiUtil.drawTextWithShadow(
                 this.title,
                 this.x + this.width / 2,
                 this.y + 5,
                 GameConfig.smallSpacing,
                 -1,
                 16762624,
                 graphics
         );
         this.list.paintText(
                 this.x + 5,
                 this.y + 25 + 5,
                 this.scrollPos - (this.visibleLines - 1) < 0 ? 0 : this.scrollPos - (this.visibleLines - 1),
                 this.scrollPos < this.visibleLines ? this.visibleLines - 1 : this.scrollPos,
                 graphics,
                 this.cursor
         );
         // The scrollbar gets the last line index, the page size and the top visible line, and
         // spans the area below the title bar.
         GameScreen.drawVerticalScrollbar(
                 this.list.getLineCount() - 1,
                 this.visibleLines,
                 this.scrollPos - this.visibleLines + 1,
                 this.x + this.width - 4,
                 this.y + 25,
                 this.height - 25 - 8,
                 graphics
         );
         return;
      }
      if (this.type == 1) {
         GuiUtil.drawTopPanel(this.title, graphics);
         GuiUtil.drawBottomBar(this.leftLabel, this.rightLabel, graphics);
         this.list.paintText(
                 this.x,
                 this.y,
                 this.scrollPos - (this.visibleLines - 1) < 0 ? 0 : this.scrollPos - (this.visibleLines - 1),
                 this.scrollPos < this.visibleLines ? this.visibleLines - 1 : this.scrollPos,
                 graphics,
                 this.cursor
         );
         GameScreen.drawVerticalScrollbar(
                 this.list.getLineCount() - 1,
                 this.visibleLines,
                 this.scrollPos - this.visibleLines + 1,
                 this.width - 4,
                 this.y,
                 this.height,
                 graphics
         );
      } else if (this.type == 2) {
         this.list.paintText(
                 this.x,
                 this.y,
                 this.scrollPos - (this.visibleLines - 1) < 0 ? 0 : this.scrollPos - (this.visibleLines - 1),
                 this.scrollPos < this.visibleLines ? this.visibleLines - 1 : this.scrollPos,
                 graphics,
                 this.cursor
         );
         GameScreen.drawVerticalScrollbar(
                 this.list.getLineCount() - 1,
                 this.visibleLines,
                 this.scrollPos - this.visibleLines + 1,
                 this.width - 4,
                 this.y,
                 this.height,
                 graphics
         );
      }
   }

   /**
    * A null link does nothing. link[0] must parse as a decimal byte (otherwise
    * NumberFormatException) and uses the buttons bit layout; MODE_SEND can be set even when
    * nothing is sent. The reply holds isLeft, link[1], a count byte and data, and goes to linkId.
    * Returns the send result, or false when nothing is sent.
    */
   private boolean handleChoice(int linkId, String[] link, boolean isLeft) {
      boolean response = false;
      if (link != null) {
         // link[0] holds the flag bits for both soft keys
         byte info = Byte.parseByte(link[0]);
         if (isLeft) {
            if ((info >> 4 & 1) == 1) {
               this.screen.flagN = false;
            }

            if ((info >> 2 & 1) == 1) {
               response = true;
            }

            if ((info & 1) == 1) {
               this.screen.setState(GameProtocol.MODE_SEND);
            }
         } else {
            if ((info >> 5 & 1) == 1) {
               this.screen.flagN = false;
            }

            if ((info >> 3 & 1) == 1) {
               response = true;
            }

            if ((info >> 1 & 1) == 1) {
               this.screen.setState(GameProtocol.MODE_SEND);
            }
         }

         if (response) {
            this.screen.writer.rewind();
            this.screen.writer.write(isLeft);
            this.screen.writer.write(link[1]);
            if (this.data != null) {
               this.screen.writer.write((byte)this.data.length);

               for (byte i = 0; i < this.data.length; i++) {
                  this.screen.writer.write(this.data[i]);
               }
            } else {
               this.screen.writer.write((byte)0);
            }

            return this.screen.connection.send(linkId, this.screen.writer.toByteArray());
         }

         return false;
      }

      return false;
   }


   /**
    * Sends isLeft as one byte, then data's length as one byte and each data byte, under the
    * pendingAction id. data must be set before a key reaches this, or reading its length throws
    * NullPointerException.
    */
   private boolean sendAnswer(boolean isLeft, boolean setBusy) {
      if (setBusy) {
         this.screen.setState(GameProtocol.MODE_SEND);
      }

      this.screen.writer.rewind();
      if (isLeft) {
         this.screen.writer.write((byte)1);
      } else {
         this.screen.writer.write((byte)0);
      }

      this.screen.writer.write((byte)this.data.length);

      for (byte i = 0; i < this.data.length; i++) {
         this.screen.writer.write(this.data[i]);
      }

      return this.screen.connection.send(this.pendingAction, this.screen.writer.toByteArray());
   }
}
