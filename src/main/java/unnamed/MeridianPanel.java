/*
 * Shows one party member's meridian training screen and lets the player raise meridian levels with
 * potential points. onShow loads the growth table from /mai.dat, publishes it to
 * Player2.growthTable, loads the packed images and selects a member; paint relies on those images
 * and on current being set there first. paint draws the potential count, the portrait with switch
 * arrows, a column of five meridian names, and a framed diagram of the selected meridian with
 * filled and empty points. handleKey cycles meridians with 2/8 and members with 4/6, and 5 opens a
 * menu for the upgrade or detail flow. onHide drops the table and large images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/// 经穴面板 .mai .body
public final class MeridianPanel extends BaseScreen
{
	// 任脉，督脉，带脉，经脉图片
	private Image[] maiImages = null;
	// 身体图片
	private Image[] bodyImages = null;
	// 经脉字
	private Image[] strImages = null, strUnselImages = null;
	// 穴位图片
	private Image selectImage = null, unselectImage = null;

	// 各经脉对应的经脉图片和身体图片索引
	private final byte[][] imageIndex = new byte[][]
	{
		{ 0, 1 }, { 0, 1 }, { 1, 0 }, { 2, 1 }, { 3, 0 },
	};
	// 任脉、督脉穴位位置
	private final byte[][] slotsLow =
	{
		{ 28, 96 }, { 28, 86 }, { 28, 76 }, { 28, 67 }, { 28, 57 },
		{ 28, 49 }, { 28, 42 }, { 28, 34 }, { 28, 26 }, { 28, 18 },
	};
	// 带脉
	private final byte[][] slotsMid =
	{
		{ 44, 78 }, { 42, 92 }, { 32, 84 }, { 24, 88 }, { 21, 75 },
		{ 20, 59 }, { 18, 48 }, { 25, 36 }, { 32, 27 }, { 25, 19 },
	};
	// 冲脉
	private final byte[][] slotsHigh =
	{
		{ 21, 90 }, { 28, 83 }, { 33, 76 }, { 35, 67 }, { 34, 56 },
		{ 34, 44 }, { 35, 33 }, { 32, 21 }, { 23, 24 }, { 13, 28 },
	};
	// 外经脉
	private final byte[][] slotsTop =
	{
		{ 39, 83 }, { 36, 67 }, { 27, 54 }, { 16, 83 }, { 19, 67 },
		{ 27, 42 }, { 28, 31 }, { 15, 42 }, { 40, 42 }, { 28, 21 },
	};

	// 所有穴位信息
	private Stats[] growthTable = Player2.growthTable;

	// 当前人物穴位
	private Player2 current = null;

	// 当前穴位的描述
	private int rowHeight = GameUtil.fontHeight, layoutHeight = 0, selectedIndex = 0, selectedMeridian = 0;
	/**
	 * Scrolling description box at the bottom; layout places it and updateInfo fills it, and every
	 * key press in handleKey advances its scroll.
	 */
	private Marquee infoBox = new Marquee();

	// back image for box
	private Image frameImage = null;
	/**
	 * Counts paints from 0 to 19; paint uses it to make the switch arrows bob.
	 */
	private int   animFrame  = 0;

	// each slot's level
	private byte[] levels = new byte[5];

	// 经脉名称
	private String[] typeNames = { TextLoader.localize("任脉"), TextLoader.localize("督脉"), TextLoader.localize("带脉"), TextLoader.localize("冲脉"), TextLoader.localize("外经脉") };

	/**
	 * Width of each name ribbon, not counting the left padding added in paintMai.
	 */
	private int boxWidth = 38;
	/// 菜单项
	private final static String[] menuItems = { TextLoader.localize("升级"), TextLoader.localize("详细"), TextLoader.localize("返回") };

	// 经脉说明
	private String[] descriptions;

	static
	{
		// 装备菜单项
		String[] equipMenuItems = { TextLoader.localize("装备"), TextLoader.localize("详细"), TextLoader.localize("返回") };
	}

	public MeridianPanel()
	{
		// 经穴面板
		super(GameUtil.loadImage("/m_mai.png"), GameUtil.loadImage("/m_mai_s.png"));

		int[] tail = { 0xfeff00, 0xff8700, 0xa85500 };

		// 经脉说明
		descriptions = new String[] {
		(TextLoader.localize("任脉->影响人物#ff0000生命#和#ff0000反击#机率")),
		(TextLoader.localize("督脉->影响人物#ff0000内力#和#ff0000连击#机率")),
		(TextLoader.localize("带脉->影响人物#ff0000攻击力#")),
		(TextLoader.localize("冲脉->影响人物#ff0000暴击#机率和#ff0000防御#")),
		(TextLoader.localize("外经脉->影响人物#ff0000回避#和#ff0000辅助攻击#机率"))
		};
	}

	/**
	 * Reserves the bottom 55 px for the description box, e.g. with a height of 200 the box starts
	 * at y 147 and is 52 px tall, then shows the text for the current meridian.
	 */
	public final void layout()
	{
		layoutHeight = 55;
		infoBox.x = 3;
		infoBox.y = height - layoutHeight + 2;
		infoBox.width = width - 6;
		infoBox.height = layoutHeight - 3;
		addChild(infoBox);

		updateInfo();
	}

	/**
	 * Draws nothing when the selected party slot is empty. The children are painted last, so the
	 * description box sits on top of the frame drawn just before it.
	 */
	public final void paint(Graphics g, int x, int y)
	{
		Player2 player;
		if ((player = WorldScreen.instance.party[selectedIndex]) == null)
		{
			return;
		}
		TextDraw.drawOutlinedText(g, 0x300f06, 0xcdcdcd, TextLoader.localize("潜能") + ": " + player.potential, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);

		// portrait
		if (current != null)
		{
			// 角色图片
			current.draw(g, x + 32, y + rowHeight * 5);

			// Arrows appear only when there is someone to switch to, matching the 4/6 key
			// handling.
			if (WorldScreen.instance.party.length > 1)
			{
				// For frames 0-9 the offset is 5 px and for frames 10-19 it is 0, so the arrows
				// shift every ten paints.
				animFrame = (animFrame + 1) % 20;
				final int aniOffset = animFrame < 10 ? 5 : 0;
				final int arrowY = y + 90 - GameUtil.fontHeight - 2;

				g.drawImage(Resources.imageArrows, x + 3 + aniOffset, arrowY + 20, Graphics.BOTTOM | Graphics.LEFT);
				// The right arrow is the left one mirrored, and its offset is subtracted so the
				// two arrows move in opposite directions.
				GameUtil.drawImage(g, Resources.imageArrows, Sprite.TRANS_MIRROR, x + 90 + 3 - aniOffset - 35, arrowY + 20, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		// 经穴图
		paintMai(g, player, x, y);
		// 人物穴信息
		GameUtil.drawFrame(g, x + 3 - 10, y + height - layoutHeight - 10, width - 6 + 20, layoutHeight + 16);
		paintChildren(g, x, y);
	}

	/**
	 * 经穴图
	 * 
	 * @param g
	 * @param player
	 * @param x
	 * @param y
	 */
	private void paintMai(Graphics g, Player2 player, int x, int y)
	{
		// 经脉名字的横向位置
		int xName = x + player.getFortunePower() + 10;

		// 名字背景左侧的留白
		int namePad = 10;
		// 经脉名字之间的纵向间隔
		int nameGap = (107 - Player2.slotCount.length * rowHeight) / (Player2.slotCount.length + 2) - 3;
		// Spreads the name rows over a 107 px column. For example, with five meridians and a row
		// height of 14, the gap is (107 - 70) / 7 - 3 = 2, and the first name starts at y + 19.
		int yName = y + nameGap + 3 + rowHeight;
		// One ribbon per meridian; the selected one uses the highlighted text image and the rest
		// use the dim version.
		for (int i = 0; i < levels.length; i++)
		{
			// 经脉文字 任脉，督脉，带脉，冲脉，外经脉
			// 经穴名字背景
			GameUtil.drawRibbon(g, xName - namePad, yName, boxWidth + namePad + 2, rowHeight);
			if (selectedMeridian == i)
			{
				g.drawImage(strImages[i], xName - 2, yName + 3, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(strUnselImages[i], xName - 2, yName + 3, Graphics.TOP | Graphics.LEFT);
			}
			yName += rowHeight + nameGap;
		}

		// 选中的经脉
		int selectedDraw = selectedMeridian;
		// 穴位边框 平铺
		final int baseWidth = 80, baseHeight = 113;
		// The diagram box begins 95 px right and 8 px down from the panel origin and is 80 x 113.
		x += 95;
		y += 8;

		// 穴位边框图片
		GameUtil.drawImage(g, Resources.imageBorderCorner, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		// All four corners come from one corner image, mirrored or rotated and anchored to the
		// matching corner of the box.
		GameUtil.drawImage(g, Resources.imageBorderCorner, Sprite.TRANS_MIRROR, x + baseWidth, y, Graphics.TOP | Graphics.RIGHT);
		GameUtil.drawImage(g, Resources.imageBorderCorner, Sprite.TRANS_MIRROR_ROT180, x, y + baseHeight, Graphics.BOTTOM | Graphics.LEFT);
		GameUtil.drawImage(g, Resources.imageBorderCorner, Sprite.TRANS_ROT180, x + baseWidth, y + baseHeight, Graphics.BOTTOM | Graphics.RIGHT);

		// The top and bottom edges are tiled between the corners, and the bottom edge is rotated
		// 180°.
		GameUtil.tileImage(g, Resources.imageBorderEdge, Sprite.TRANS_NONE, x + Resources.imageBorderCorner.getWidth(), y, baseWidth - (Resources.imageBorderCorner.getWidth() << 1), Resources.imageBorderEdge.getHeight());
		GameUtil.tileImage(g, Resources.imageBorderEdge, Sprite.TRANS_ROT180, x + Resources.imageBorderCorner.getWidth(), y + baseHeight - Resources.imageBorderEdge.getHeight(), baseWidth - (Resources.imageBorderCorner.getWidth() << 1), Resources.imageBorderEdge.getHeight());
		// The background image is tiled between the edges to fill the inside of the box.
		GameUtil.tileImage(g, frameImage, Sprite.TRANS_NONE, x, y + Resources.imageBorderEdge.getHeight(), frameImage.getWidth(), baseHeight - (Resources.imageBorderEdge.getHeight() << 1));

		/// 画选中的经脉
		final byte boxBoundsX = 10;
		final byte boxBoundsY = 12;
		// 经脉图位置
		GameUtil.drawImage(g, maiImages[imageIndex[selectedDraw][0]], Sprite.TRANS_NONE, x + boxBoundsX - 1, y + boxBoundsY - 3, Graphics.TOP | Graphics.LEFT);

		// 画身体
		if (selectedDraw == 1)
		{
			// The body image is placed right after the meridian image, overlapping it by 4 px.
			// imageIndex gives meridians 0 and 1 the same images, and only the mirrored body tells
			// them apart.
			GameUtil.drawImage(g, bodyImages[imageIndex[selectedDraw][1]], Sprite.TRANS_MIRROR, x + boxBoundsX - 1 + maiImages[imageIndex[selectedDraw][0]].getWidth() - 4, y + boxBoundsY - 3, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			GameUtil.drawImage(g, bodyImages[imageIndex[selectedDraw][1]], Sprite.TRANS_NONE, x + boxBoundsX - 1 + maiImages[imageIndex[selectedDraw][0]].getWidth() - 4, y + boxBoundsY - 3, Graphics.TOP | Graphics.LEFT);
		}

		///// 画穴位位置
		// 穴位点
		byte[][] offsets = null;
		// Meridians 0 and 1 share one point layout. Each layout holds 10 positions relative to the
		// box. The first levels[selected] points are drawn filled and the rest, up to
		// Player2.maxSlotLevel, are drawn empty; at level 3 with a maximum of 10, points 0-2 are
		// filled and 3-9 are empty. Both loops need maxSlotLevel to stay within the 10 rows.
		switch (selectedDraw)
		{
		case 0:
		case 1:
			offsets = slotsLow;
			break;
		case 2:
			offsets = slotsMid;
			break;
		case 3:
			offsets = slotsHigh;
			break;
		case 4:
			offsets = slotsTop;
			break;
		}

		// 画选中的穴
		for (int k = 0; k < levels[selectedDraw]; k++)
		{
			// 选中点
			GameUtil.drawImage(g, selectImage, Sprite.TRANS_NONE, x + offsets[k][0], y + offsets[k][1], Graphics.VCENTER | Graphics.HCENTER);

		}

		// 画非选中的穴
		for (int k = levels[selectedDraw]; k < Player2.maxSlotLevel; k++)
		{
			// 非选中点
			GameUtil.drawImage(g, unselectImage, Sprite.TRANS_NONE, x + offsets[k][0], y + offsets[k][1], Graphics.VCENTER | Graphics.HCENTER);

		}
	}

	/**
	 * Each key first advances the description scroll and the portrait animation, so current must
	 * already have been set by onShow. The method always returns false.
	 */
	public final boolean handleKey(int keyCode, int action)
	{
		infoBox.scroll();
		current.advance();

		switch (keyCode)
		{
		// 上一条经脉
		case Canvas.KEY_NUM2:
			// Adding the count before the modulo makes 0 wrap to the last meridian, e.g. with five
			// meridians 0 becomes 4.
			selectedMeridian = (selectedMeridian - 1 + Player2.slotCount.length) % Player2.slotCount.length;

			updateInfo();

			break;

		// 上一个人
		case Canvas.KEY_NUM4:
			if (WorldScreen.instance.party.length > 1)
			{
				// Wraps like the meridian index; selectMember then reloads current and its levels.
				selectedIndex = (selectedIndex - 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
				selectMember(selectedIndex);

				updateInfo();
			}
			break;
		// 弹出菜单
		case Canvas.KEY_NUM5:
		{
			String text = null;
			Panel panel = null;
			/// 弹出信息菜单
			ScrollList menu = new ScrollList(menuItems, 4, 1, true);
			// runModal blocks until the menu closes, and only a result of 0 goes on to act on the
			// chosen entry.
			menu.runModal();
			if (menu.getResult() == 0)
			{
				text = menu.getSelectedText();
				// The choice is found by comparing the selected text with the localized labels, so
				// these strings must match menuItems.
				if (text.equals(TextLoader.localize("升级")))
				{
					Player2 player;
					int kind = selectedMeridian;
					if ((player = current) != null && kind >= 0)
					{
						// 经穴升级
						if (player.getSlotLevel(kind) >= Player2.maxSlotLevel)
						{
							text = TextLoader.localize("已经达到最高等级!");
							(new MessagePopup(text, -1L)).runModal();
							// Leaves the key switch at once, so no comparison dialog is opened.
							break;
						}

						// The row for the next level is looked up, and the code below expects it
						// to exist.
						Stats info;
						// 获得下一级经穴
						info = findLevel(growthTable, kind, player.getSlotLevel(kind) + 1);
						// statGain and rateGain are the gains from the next level. Which player stats
						// they are added to depends on kind, as in the cases below.
						final short statGain = info.getFirstGain(), rateGain = info.getSecondGain();
						// Builds rich text where #rrggbb starts a colored run and a later # ends
						// it. For example, max HP 100 with a gain of 20 gives "...: 100#ff0000 ->
						// 120#" followed by a line break.
						StringBuffer compare = new StringBuffer();
						// The meridian index decides which two player values the two gains are
						// shown against; case 2 shows only the first gain.
						switch (kind)
						{
						case 0:
							if (statGain != 0)
							{
								compare.append(TextLoader.localize("生命最大值")).append(": ").append(player.getMaxHp());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getMaxHp() + statGain).append("#\n");
							}
							if (rateGain != 0)
							{
								compare.append(TextLoader.localize("反击")).append(": ").append(player.getCounterRate());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getCounterRate() + rateGain).append("#");
							}
							break;
						case 1:
							if (statGain != 0)
							{
								compare.append(TextLoader.localize("内力最大值")).append(": ").append(player.getMaxMp());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getMaxMp() + statGain).append("#\n");
							}
							if (rateGain != 0)
							{
								compare.append(TextLoader.localize("连击")).append(": ").append(player.getComboRate());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getComboRate() + rateGain).append("#");
							}
							break;
						case 2:
							if (statGain != 0)
							{
								compare.append(TextLoader.localize("攻击")).append(": ").append(player.getPowerTotal());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getPowerTotal() + statGain).append("#\n");
							}
							break;
						case 3:
							if (statGain != 0)
							{
								compare.append(TextLoader.localize("防御")).append(": ").append(player.getSpeed());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getSpeed() + statGain).append("#\n");
							}
							if (rateGain != 0)
							{
								compare.append(TextLoader.localize("暴击")).append(": ").append(player.getCritChance());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getCritChance() + rateGain).append("#");
							}
							break;
						case 4:
							if (statGain != 0)
							{
								compare.append(TextLoader.localize("闪躲")).append(": ").append(player.dodgeBase);
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getEvadeRate() + statGain).append("#\n");
							}
							if (rateGain != 0)
							{
								compare.append(TextLoader.localize("辅助攻击")).append(": ").append(player.getAssistRate());
								compare.append("#ff0000");
								compare.append(" -> ").append(player.getAssistRate() + rateGain).append("#");
							}
							break;
						}

						// 获得习得的技能id号
						Item item;
						// A positive item id marks a passive skill learned at this level, and it
						// is listed only if the lookup finds it.
						if (info.getItemId() > 0 && (item = Resources.getPassiveSkill(info.getItemId())) != null)
						{
							compare.append("\n").append(TextLoader.localize("习得技能")).append(": ").append("#ff0000").append(item.getName()).append("#");
						}
						
						/// 显示升级对比
						text = compare.toString();

						// The comparison runs its own frame loop below and draws straight to the
						// screen graphics.
						Graphics g = GameScreen.screenGraphics;
						// 升级对比
						Dialog2 popup = new Dialog2(TextLoader.localize("升级") + TextLoader.localize("对比"), text);
						// 升级对比弹出框
						panel = new Panel(popup, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
						// The popup reuses the owner's background image.
						panel.image = owner.image;
						panel.show();
						
						/// 当前潜能
						final int potential = player.potential;
						// 升级所需要潜能
						final short cost = findLevel(growthTable, kind, player.getSlotLevel(kind)	+ 1).getCost();
						
						// Confirmation text showing the current potential, the cost, and the
						// question, in the same color markup.
						StringBuffer sb;
						sb = new StringBuffer();
						sb.append(TextLoader.localize("当前潜能:"));
						sb.append("#2D84E6");
						sb.append(potential).append("#\n");
						
						sb.append(TextLoader.localize("升级所需要潜能:"));
						sb.append("#2D84E6");
						sb.append(cost).append("#\n");
						sb.append("#ff0000");
						sb.append(TextLoader.localize("是否升级?")).append("#");
						
						// Repaints the popup and flushes the screen about every 33 ms until any
						// key is pressed, then shows the cost and asks for confirmation. The
						// potential value compared here was captured before the loop.
						long lastTime = 0;
						while (true)
						{
							lastTime = System.currentTimeMillis();
							
							/// 按任意键后弹出确认框
							if (GameScreen.takeKey() != 0)
							{
								(new MessagePopup(sb.toString(), -1L)).runModal();
								if (ScrollList.confirm(true))
								{
									// 判断条件
									if (potential >= cost)
									{
										// The cost is deducted first, then growSlot raises the
										// level.
										player.potential -= cost;
										player.growSlot(kind);
									}
									else
									{
										text = TextLoader.localize("潜能不足!");
										(new MessagePopup(text, -1L)).runModal();
										// This path must hide the panel itself, because its break
										// skips the hide below.
										panel.hide();
										break;
									}
								}
								// Reached after a successful upgrade or after the player declines.
								panel.hide();
								break;

							}
							
							// 显示升级对比
							panel.paint(g);
							GameScreen.instance.flushGraphics();
							// Sleeps for what is left of a 33 ms frame, but at least 5 ms, e.g. 10
							// ms of work gives a 23 ms sleep and 40 ms gives 5 ms.
							GameUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - lastTime)));
						}
					}
				}
				else if (text.equals(TextLoader.localize("详细")) && current != null)
				{
					// 该经脉可习得的技能
					final Entry[] skills = getLinkedSkills(selectedMeridian);

					// 当前经脉名称
					final SkillLearnScreen learnScreen = new SkillLearnScreen(typeNames[selectedMeridian], current, skills);
					// The skill list opens in a full-screen panel and blocks until it closes.
					panel = new Panel(learnScreen, GameScreen.offsetX, GameScreen.offsetY, GameScreen.gameWidth, GameScreen.gameHeight);
					panel.image = owner.image;
					panel.runModal();
				}
			}

			break;
		}

		// 下一条经脉
		case Canvas.KEY_NUM8:
			selectedMeridian = (selectedMeridian + 1 + Player2.slotCount.length) % Player2.slotCount.length;

			updateInfo();

			break;

		// 下一个人
		case Canvas.KEY_NUM6:

			if (WorldScreen.instance.party.length > 1)
			{
				selectedIndex = (selectedIndex + 1 + WorldScreen.instance.party.length) % WorldScreen.instance.party.length;
				selectMember(selectedIndex);

				updateInfo();
			}
			break;
		}
		return false;
	}

	/// 获得某条经脉可习得的技能
	private Entry[] getLinkedSkills(int kind)
	{
		// First pass counts the rows of this meridian that grant an item, so the array can be
		// allocated at its exact size before the second pass fills it.
		int count = 0;
		for (int i = 0; i < growthTable.length; i++)
		{
			// 获得穴位数据
			Stats s;
			if ((s = growthTable[i]).getItemId() > 0 && s.getMeridian() == kind)
			{
				count++;
			}
		}

		// 得到所有等级
		Entry[] skills = new Entry[count];

		count = 0;
		for (int i = 0; i < growthTable.length; i++)
		{
			// 获得穴位数据
			Stats s;
			Item skill;
			if ((s = growthTable[i]).getItemId() > 0 && s.getMeridian() == kind && (skill = Resources.getItem(s.getItemId())) != null)
			{
				skills[count] = new Entry();
				skills[count].item = skill;
				// count holds the meridian level at which the skill is learned.
				skills[count].count = s.getLevel();

				count++;
			}
		}

		return skills;
	}

	/// 获得某条经脉某等级的数据
	public static Stats findLevel(Stats[] table, int kind, int grade)
	{
		// Linear scan that returns the first row matching both meridian and level, or null if no
		// row matches, e.g. level 11 when the table stops at 10.
		for (int i = 0; i < table.length; i++)
		{
			final Stats s = table[i];
			// 判断穴位等级
			if (kind == s.getMeridian() && grade == s.getLevel())
			{
				return s;
			}
		}
		// 无此等级
		return null;
	}

	private void selectMember(int index)
	{
		// An out-of-range index is ignored and the previous member stays selected.
		if (index >= 0 && index < WorldScreen.instance.party.length)
		{
			current = WorldScreen.instance.party[index];
			current.setFacing(0);
			current.setStandAnim(true);

			// levels is replaced by the player's own slot levels, which paintMai then reads for
			// point counts.
			levels = current.getSlotLevels();
		}
	}

	public final void onShow()
	{
		// The freshly loaded table is stored both here and in Player2.growthTable; it is null if
		// the file is missing or unreadable.
		growthTable = Player2.growthTable = loadGrowthTable();

		PackedResources pf = PackedResources.get("/i.pak");
		maiImages  = new Image[4];
		bodyImages = new Image[2];
		for (int i = 0; i < maiImages.length; i++)
		{
			// Image names are built from the index, e.g. index 2 gives "/mai2.png".
			maiImages[i]  = pf.getImage("/mai" + i + ".png");
		}
		for (int i = 0; i < bodyImages.length; i++)
		{
			// 身体图片
			bodyImages[i] = pf.getImage("/body" + i + ".png");
		}
		strImages = new Image[5];
		for (int i = 0; i < strImages.length; i++)
		{
			// 经穴象形图片
			strImages[i] = pf.getImage("/mstr" + i + ".png");
		}
		strUnselImages = new Image[5];
		for (int i = 0; i < strUnselImages.length; i++)
		{
			// 非选中经穴象形图片
			strUnselImages[i] = pf.getImage("/mstr_u" + i + ".png");
		}

		// The member is chosen after the table loads so that current and levels are ready before
		// the first paint.
		selectMember(selectedIndex);

		frameImage = pf.getImage("/co3.png");
		selectImage = pf.getImage("/select.png");
		unselectImage = pf.getImage("/unselect.png");
	}

	/// 获得所有穴位数据
	public static Stats[] loadGrowthTable()
	{
		final String path = "/mai.dat";
		InputStream inputStream = null;
		// Looks up the resource through the String class, so the path is resolved from the root of
		// the class path.
		if ((inputStream = "".getClass().getResourceAsStream(path)) == null)
		{
			return null;
		}

		DataInputStream inputs = new DataInputStream(inputStream);
		try
		{
			// 所有穴位总个数
			byte count;
			// The count is one signed byte, so at most 127 records; zero or a negative value gives
			// null.
			if ((count = inputs.readByte()) <= 0)
			{
				return null;
			}

			Stats[] slots = new Stats[count];
			for (int i = 0; i < count; i++)
			{
				slots[i] = new Stats();
				// Each record reads its own fields from the shared stream, so the records must
				// appear in order with no header between them.
				slots[i].read(inputs);
			}

			return slots;
		}
		catch (Exception e)
		{
			// On a read error the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		finally
		{
			// 清除流
			GameUtil.closeInput(inputs);
			GameUtil.closeInput(inputStream);
		}

		return null;
	}

	public final void onHide()
	{
		// Drops the per-show data; onShow reloads the table and images the next time the panel
		// appears.
		current = null;
		growthTable = null;
		
		maiImages = null;
		bodyImages = null;
		Player2.growthTable = null;
	}

	private void updateInfo()
	{
		// descriptions has one entry per meridian, indexed 0-4 like selectedMeridian.
		infoBox.setText(descriptions[selectedMeridian]);
	}
}
