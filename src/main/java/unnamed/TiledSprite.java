package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TiledSprite - a sprite that has frames laid out in a grid
public class TiledSprite extends Widget {
	// sheet with tiled content
	public Image sheet=null;
	private int anchorX;
	private int anchorY;
	
	// current frame
	public int frameIndex;
	// animation order, defaults to indexes: 0,1,...
	private int[] frameOrder=null;
	private int frameTotal;
	private int frameCount;

	public int cellWidth;
	public int cellHeight;
	
	public int columns;
	public int rows;
	private int row;
	private int column;

	// whole sheet is one tile
	public TiledSprite(Image anim){
		// The whole image is one frame: 1 column, 1 row.
		setSheet(anim,anim.getWidth(),anim.getHeight());
		buildFrameOrder();
	}
	
	// tiled sheet has tiles of px_w x px_h
	public TiledSprite(Image anim, int px_w,int px_h){
		setSheet(anim,px_w,px_h);
		buildFrameOrder();
	}
	
	private void buildFrameOrder(){
		// default frame order
		frameCount=frameTotal;
		frameOrder=null;
		frameOrder=new int[frameTotal];
		for(int i=frameCount-1; i>=0; --i)
			frameOrder[i]=i;
	}
		
	public void setAnchor(int x,int y){
		anchorX=x;
		anchorY=y;
	}	
	
	// place/keep anchor at this position
	public void setPosition2(int x, int y){
		this.posX=x-anchorX;
		this.posY=y-anchorY;
	}
	
	public void setFrame(int idx){
		 frameIndex=idx; 
		 updateCell();
	}
	
	public final int getFrame(){ return frameIndex;}
	public int getFrameCount(){ return frameCount;}
	
	public void nextFrame(){
		frameIndex++; 
				
		// loop
		if(frameIndex>= frameCount){
			frameIndex=0;
		}
		updateCell();
	}
	
	public void previousFrame(){
		frameIndex--; 
				
		// loop
		if(frameIndex<0){
			frameIndex= frameCount-1;
		}
		updateCell();
	}
	
	public void updateCell(){
		// update curr. frame
		int tileNumber=frameOrder[this.frameIndex];
		row=tileNumber/columns;
		// Cells are numbered row by row, so with 4 columns cell 6 is row 1, column 2.
		column=tileNumber-(row*columns);
	}
	
	public void paint2(Graphics g){
		int x0=getX();
		int y0=getY();
		
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		
		// set clipping to tile area
		g.clipRect(x0,y0,cellWidth,cellHeight);
		// draw parts of tiled image
		g.drawImage(sheet,x0-(column*cellWidth),y0-(row*cellHeight),Graphics.TOP | Graphics.LEFT);

		// restore clipping
		g.setClip(clipX,clipY,clipW,clipH);
	}
	
	public void setFrameOrder(int[] frameOrder){
		// A copy is taken, so later changes to the caller's array have no effect; the animation
		// restarts at frame 0.
		this.frameCount=frameOrder.length;
		this.frameOrder=null;
		this.frameOrder=new int[frameCount];
		System.arraycopy(frameOrder,0,this.frameOrder,0,frameCount);
		frameIndex=0;
	}
	
	// tiled sheet image has frames of width w and height h
	public void setSheet(Image source,int w,int h){
		columns=source.getWidth()/w;
		rows=source.getHeight()/h;
		cellWidth=w;
		cellHeight=h;
		
		// create indices
		int frames=columns * rows;
		buildFrameOrder();
		frameTotal=frames;
		// Width and height are assigned crossed; they only agree when cells are square.
		height=w;
		width=h;
		sheet=source;
	}
}
