/*
 * Configures and drives one enemy from a state string whose prefix, before the first underscore,
 * picks its kind. setState resets the flags, loads that kind's animation slots and records a
 * numeric enemyKind. update runs each tick: it advances the animation, reacts to the inherited
 * state value, and handles waking, hit recoil, death and turning. It then calls updateAttack,
 * which rotates the model during turns and starts Attack effects on particular animation frames.
 * takeDamage feeds hits in between and replays the argument of the latest update.
 */
package MiroNex;

public final class Enemy extends Character
{
    public Pose transform;
    public boolean dead = false;
    public byte damageMode;
    public byte attackMode;
    /**
     * Set only by setState: 0 enIstukan1, 6 enIstukan2, 5 enRotator, 4 enHummer, 10 enVamp, 3
     * enGolemSleep, 2 enGolem; any other prefix keeps 1.
     */
    public byte enemyKind;
    public String animName;
    /**
     * Cleared by updateAttack for the two Istukan kinds outside their strike frames.
     */
    public boolean visible = true;
    /**
     * While true, takeDamage records the side of a hit but subtracts no health.
     */
    public boolean canMove = true;
    private boolean flipToRight;
    private boolean flipToLeft;
    private int flipStartTime;
    /**
     * Milliseconds that a 180° turn takes in updateAttack.
     */
    private int flipDuration = 500;
    private byte health;
    /**
     * Start time of the pending damage reaction, or -1; the state 2 branch of update clears it
     * after the recoil.
     */
    private int hitTime;
    /**
     * Time of the last non-lethal hit, used for the 500 ms grace; -1 until the first such hit.
     */
    private int lastHitTime;
    private boolean hitFromFront;
    /**
     * Facing seen at the previous update, compared with facingLeft to detect a turn.
     */
    private boolean lastFacing;
    private boolean wakeStarted;
    /**
     * Animation frame from the latest advance: -1 when there is no animation or a one-shot has
     * ended, -2 while paused.
     */
    private int currentFrame;
    /**
     * Argument of the latest update call, replayed by takeDamage.
     */
    private float lastDelta;
    Attack attackEffect;

    public Enemy()
    {
        hitTime = -1;
        lastHitTime = -1;
        hitFromFront = true;
        lastFacing = true;
        wakeStarted = false;
        damageMode = 1;
        attackMode = 1;
        enemyKind = 1;
    }

    public final void setState(String animationState)
    {
        animName = animationState;
        super.setState(animationState);
        animated = true;
        // Prefix up to the first underscore, e.g. "enGolem_2" gives "enGolem"; a string with no
        // underscore throws here.
        String anim = animationState.substring(0, animationState.indexOf("_"));
        // Both speeds default to the inherited speed; only enHummer changes fastSpeed, to ten
        // times it.
        fastSpeed = speed;
        walkSpeed = speed;
        enemyKind = 1;
        damageMode = 1;
        attackMode = 1;
        canMove = true;
        if(anim.startsWith("enIstukan1"))
        {
            enemyKind = 0;
            String anims[] = {
                "move"
            };
            int frames[][] = {
                {
                    0, 8
                }
            };
            float speeds[] = {
                0.1F
            };
            damageMode = 1;
            attackMode = 1;
            // Both Istukan kinds load the same enIstukan resources with 24 animation frames and
            // differ only in slot range, 0..8 versus 9..23.
            animation = loadAnimation("enIstukan", anims, frames, speeds, 24);
            if(animation != null)
            {
                // The player shares the inherited pose object, so the turn rotations made in
                // updateAttack act on that pose.
                animation.transform = pose;
                idleAnimation = null;
            }
            canMove = true;
            dead = false;
        } else
        if(anim.startsWith("enIstukan2"))
        {
            enemyKind = 6;
            String anims[] = {
                "move"
            };
            int frames[][] = {
                {
                    9, 23
                }
            };
            float speeds[] = {
                0.1F
            };
            damageMode = 1;
            attackMode = 1;
            animation = loadAnimation("enIstukan", anims, frames, speeds, 24);
            if(animation != null)
            {
                animation.transform = pose;
                idleAnimation = null;
            }
            canMove = true;
            dead = false;
        } else
        if(anim.startsWith("enRotator"))
        {
            enemyKind = 5;
            damageMode = 1;
            attackMode = 1;
            canMove = true;
        } else
        if(anim.startsWith("enHummer"))
        {
            enemyKind = 4;
            damageMode = 1;
            attackMode = 1;
            fastSpeed = speed * 10F;
            walkSpeed = speed;
            canMove = true;
        } else
        if(anim.startsWith("enVamp"))
        {
            health = 3;
            enemyKind = 10;
            damageMode = 1;
            attackMode = 1;
            String anims[] = {
                "move", "dmg", "killed"
            };
            int frames[][] = {
                {
                    1, 12
                }, {
                    13, 18
                }, {
                    19, 54
                }
            };
            float speeds[] = {
                0.2F, 0.15F, 0.5F
            };
            // enVamp uses the full prefix as the resource root, so a prefix of "enVamp" loads
            // /enVamp.mbac, /enVamp.mtra and /enVamp.bmp.
            animation = loadAnimation(anim, anims, frames, speeds, 54);
            if(animation != null)
                idleAnimation = null;
            // canMove false is what lets takeDamage subtract health from this kind.
            canMove = false;
            dead = false;
        } else
        if(anim.startsWith("enGolemSleep"))
        {
            health = 5;
            enemyKind = 3;
            damageMode = 1;
            attackMode = 1;
            String anims[] = {
                "move", "wakeUp", "dmg", "killed"
            };
            int frames[][] = {
                {
                    2, 26
                }, {
                    42, 50
                }, {
                    27, 28
                }, {
                    29, 41
                }
            };
            float speeds[] = {
                0.5F, 0.5F, 0.05F, 0.15F
            };
            animation = loadAnimation("enGolem", anims, frames, speeds, 50);
            if(animation == null)
            {
                // If loading fails, the golem becomes an enVamp with the same suffix, e.g.
                // "enGolemSleep_4" becomes "enVamp_4"; the recursive call already ran refresh, so
                // this returns.
                int sep = animationState.indexOf('_');
                String newState = "enVamp" + animationState.substring(sep);
                setState(newState);
                return;
            }
            // play, advance and restart leave the wakeUp slot paused on its first frame, so
            // advance returns -2 until update calls stop.
            animation.play("wakeUp", AnimationPlayer.MODE_ONCE);
            animation.advance();
            animation.restart();
            idleAnimation = null;
            canMove = true;
            // dead true makes takeDamage ignore hits while asleep; animated stays false until the
            // wake-up animation finishes.
            dead = true;
            animated = false;
        } else
        if(anim.startsWith("enGolem"))
        {
            // Reached only by non-sleeping golems, because the enGolemSleep test comes first and
            // that prefix also starts with enGolem.
            health = 5;
            enemyKind = 2;
            damageMode = 1;
            attackMode = 1;
            String anims[] = {
                "move", "wakeUp", "dmg", "killed"
            };
            int frames[][] = {
                {
                    2, 26
                }, {
                    42, 50
                }, {
                    27, 28
                }, {
                    29, 41
                }
            };
            float speeds[] = {
                0.5F, 0.5F, 0.05F, 0.15F
            };
            animation = loadAnimation(anim, anims, frames, speeds, 50);
            if(animation == null)
            {
                int sep = animationState.indexOf('_');
                String newState = "enVamp" + animationState.substring(sep);
                setState(newState);
                return;
            }
            idleAnimation = null;
            canMove = false;
            dead = false;
        }
        // Runs once after whichever branch applied; both golem fallbacks return before reaching
        // it.
        refresh();
    }

    private static AnimationPlayer loadAnimation(String root, String names[], int frames[][], float speeds[], int frameDen)
    {
        AnimationPlayer ap = null;
        try
        {
            ap = AnimationPlayer.create("/" + root + ".mbac", "/" + root + ".mtra", "/" + root + ".bmp", names, frames, speeds, frameDen, 0);
        }
        catch(Exception e)
        {
            return null;
        }
        return ap;
    }

    /**
     * Hits on a dead enemy and hits within 500 ms of the last non-lethal hit are ignored. Enemies
     * with canMove true lose no health, so only enVamp, enGolem and a woken enGolemSleep can be
     * hurt; hitFromFront is still recorded. The update call afterwards applies the result at once,
     * using the previous delta.
     */
    public final void takeDamage(int damage, boolean frontal)
    {
        if(dead || lastHitTime != -1 && FixedScale.now() - lastHitTime < 500)
            return;
        hitFromFront = frontal;
        if(canMove)
            return;
        // health is a byte, so the int result is narrowed: an enVamp with 3 health takes two
        // 1-point hits playing dmg, and the third reaches 0 and plays killed.
        health -= damage;
        if(health <= 0)
        {
            dead = true;
            if(animation != null)
            {
                animation.play("killed", AnimationPlayer.MODE_ONCE);
                animated = false;
            }
        } else
        if(animation != null)
        {
            animation.play("dmg", AnimationPlayer.MODE_ONCE);
            hitTime = FixedScale.now();
            lastHitTime = hitTime;
        }
        update(lastDelta);
    }

    public final void update(float delta)
    {
        // Stored so that takeDamage can rerun update with the same argument.
        lastDelta = delta;
        currentFrame = -1;
        if(animation != null)
            currentFrame = animation.advance();
        // In state 0 the animation only advances; the two Istukan kinds also refresh and check
        // their strike frames, and every other kind stops here.
        if(state == 0)
        {
            if(enemyKind == 0 || enemyKind == 6)
            {
                refresh();
                updateAttack();
                lastUpdate = FixedScale.now();
            }
            return;
        }
        // Sleeping golem: the nested else chain belongs to the inner if. It wakes once delta
        // exceeds position by more than 0.16 (position 1.0 and delta 1.2 wakes it); until then it
        // only refreshes and returns.
        if(enemyKind == 3 && animation != null)
            if(!wakeStarted && delta - position > 0.16F)
            {
                // Waking makes the golem damageable by clearing canMove and dead, and stop resumes
                // wakeUp from its first frame.
                canMove = false;
                dead = false;
                wakeStarted = true;
                animation.stop();
            } else
            if(wakeStarted)
            {
                // -1 means the one-shot wakeUp has played out, so the golem switches to the
                // looping move slot.
                if(animation.currentName().equals("wakeUp") && currentFrame == -1)
                {
                    animated = true;
                    animation.play("move", AnimationPlayer.MODE_LOOP);
                }
            } else
            {
                refresh();
                lastUpdate = FixedScale.now();
                return;
            }
        // While killed is still playing, or dmg is playing after its recoil was handled, the model
        // is refreshed and the rest of update is skipped.
        if(dead && animation != null && currentFrame != -1 || hitTime == -1 && animation != null && animation.currentName().equals("dmg") && currentFrame != -1)
        {
            refresh();
            updateAttack();
            lastUpdate = FixedScale.now();
            return;
        }
        // Once killed has ended, the enemy is left as it is and nothing more is refreshed.
        if(dead && animation != null && currentFrame == -1)
            return;
        // A finished dmg hands back to the looping move slot.
        if(animation != null && animation.currentName().equals("dmg") && currentFrame == -1)
        {
            animation.play("move", AnimationPlayer.MODE_LOOP);
            animated = true;
        }
        if(state == 2)
        {
            refresh();
            // lastFacing true with facingLeft false starts a rightward turn, and the reverse
            // starts a leftward one; flipStartTime times the 500 ms turn in updateAttack.
            if(lastFacing && !facingLeft)
            {
                flipToRight = true;
                facingLeft = false;
                lastFacing = facingLeft;
                flipStartTime = FixedScale.now();
            } else
            if(!lastFacing && facingLeft)
            {
                flipToLeft = true;
                facingLeft = true;
                lastFacing = facingLeft;
                flipStartTime = FixedScale.now();
            }
            // A pending hit: golems only clear it. Other kinds recoil by +0.15 on a frontal hit
            // and -0.15 otherwise, clamped to minPosition..maxPosition, so 0.95 with a maximum of
            // 1.0 ends at 1.0.
            if(hitTime != -1)
                if(enemyKind == 2 || enemyKind == 3)
                {
                    hitTime = -1;
                    animated = false;
                } else
                {
                    if(hitFromFront)
                        position += 0.15F;
                    else
                        position -= 0.15F;
                    if(position < minPosition)
                        position = minPosition;
                    if(position > maxPosition)
                        position = maxPosition;
                    hitTime = -1;
                    refresh();
                    animated = false;
                }
        } else
        if(state == 1)
        {
            refresh();
            // In state 1 a right turn switches to fastSpeed and a left turn to walkSpeed; enHummer
            // also sways the camera on a left turn.
            if(lastFacing && !facingLeft)
            {
                facingLeft = false;
                lastFacing = facingLeft;
                speed = fastSpeed;
            } else
            if(!lastFacing && facingLeft)
            {
                facingLeft = true;
                lastFacing = facingLeft;
                speed = walkSpeed;
                if(enemyKind == 4)
                    FixedScale.camera.startSway(0.1F);
            }
        } else
        if(state == 3 && enemyKind == 5)
        {
            refresh();
            // dead is false within 10° of 0/360 or of 180: heading 175 gives false, heading 90
            // gives true.
            if(heading < 10F || heading > 350F || heading > 170F && heading < 190F)
                dead = false;
            else
                dead = true;
        }
        updateAttack();
        lastUpdate = FixedScale.now();
    }

    private void updateAttack()
    {
        if(animation == null)
            return;
        if(state == 2)
        {
            // In state 2, during a turn the model is rotated by the elapsed fraction of
            // flipDuration in the second Euler angle (250 ms of 500 gives 90°); otherwise it gets
            // a fixed 180° when facing right.
            boolean active = false;
            if(flipToRight || flipToLeft)
            {
                float angle = (float)(FixedScale.now() - flipStartTime) / flipDuration * 180F;
                // Reaching 180° clears both turn flags and falls through to the resting
                // orientation below.
                if(angle >= 180F)
                {
                    flipToRight = false;
                    flipToLeft = false;
                    active = false;
                } else
                {
                    float quat[];
                    // A right turn sweeps 0° to 180°, and a left turn sweeps 180° to 0°.
                    if(flipToRight)
                        quat = Geometry.eulerToQuat(0.0F, angle, 0.0F);
                    else
                        quat = Geometry.eulerToQuat(0.0F, 180F - angle, 0.0F);
                    // The rotation is multiplied onto whatever quaternion the transform holds at
                    // that call.
                    animation.transform.setQuaternion(Geometry.multiplyQuat(animation.transform.getQuaternion(), quat));
                    active = true;
                }
            }
            if(!active)
            {
                if(!facingLeft)
                {
                    float quat[] = Geometry.eulerToQuat(0.0F, 180F, 0.0F);
                    animation.transform.setQuaternion(Geometry.multiplyQuat(animation.transform.getQuaternion(), quat));
                }
            }
        }
        if(enemyKind == 0)
        {
            // enIstukan1 is shown only on animation frames 5 and 6, and strikes on frame 5 unless
            // its previous Attack is still active.
            if(currentFrame < 5 || currentFrame > 6)
            {
                visible = false;
                return;
            }
            visible = true;
            if(currentFrame != 5 || attackEffect != null && attackEffect.active)
                return;
            FixedScale.camera.startSway(0.1F);
            attackEffect = new Attack((byte)1, 25, 50, 700, 0.1F, 0, 180, 2.5F, true, true);
            attackEffect.start();
        } else
        if(enemyKind == 6)
        {
            // enIstukan2 is shown only on frames 14 and 21, and strikes on either one when no
            // Attack is active.
            if(currentFrame != 14 && currentFrame != 21)
            {
                visible = false;
                return;
            }
            visible = true;
            if(attackEffect != null && attackEffect.active)
                return;
            FixedScale.camera.startSway(0.1F);
            attackEffect = new Attack((byte)1, 25, 50, 700, 0.15F, 0, 180, 2.5F, true, true);
            attackEffect.start();
        } else
        if(enemyKind == 2 || enemyKind == 3)
        {
            // Golems sway the camera lightly on frames 8-12 and 20-24; each update that lands on
            // frame 39 or 40 starts a new Attack with a stronger sway.
            if(currentFrame >= 8 && currentFrame <= 12 || currentFrame >= 20 && currentFrame <= 24)
            {
                FixedScale.camera.startSway(0.05F);
            } else
            {
                if(currentFrame < 39 || currentFrame > 40)
                    return;
                FixedScale.camera.startSway(0.1F);
                attackEffect = new Attack((byte)1, 25, 400, 1100, 0.1F, 0, 180, 2.5F, true, true);
                attackEffect.start();
            }
        }
    }

}
